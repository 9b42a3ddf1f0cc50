/*
 * Key code constants that are compared against the values passed to
 * InputMethodKeyboard.keyPressed. Navigation and soft keys use negative codes, which the full
 * layout skips, while ENTER, LF, BACKSPACE and DELETE equal their ASCII character codes.
 */
package shm.mobile.shgui;

public final class Keys {
    
    public static final String keybType = "GENERIC";

    public static final int DOWN = -2;
    public static final int UP = -1;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int ENTER = '\r';
    public static final int LF = '\n';
    public static final int CLEAR = -8;
    public static final int DELETE = 127;
    public static final int BACKSPACE = 8;

    public static final int SK_LEFT = -6;
    public static final int SK_RIGHT = -7;

    public static final int SW_UP = -38;
    public static final int SW_DOWN = -39;
    public static final int SW_SELECT = -42;
    public static final int TAB = -32;
    public static final int SHIFT = -37;

}
