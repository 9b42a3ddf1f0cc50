package shm.mobile.shgui;

/**
 * Single app-wide text slot, shared by all widgets. Balloon writes it on its copy key.
 */
public final class Clipboard {
    /**
     * Text currently in the clipboard
     */
    public static String text;
}
