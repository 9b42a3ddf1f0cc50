/*
 * Turns raw key codes into text for the current InputMethodListener, using one of three layouts
 * chosen by keybType. On the numeric and half layouts, a key pressed again within charDelay steps
 * through that key's character list. Each candidate goes to charChanged, and pressing a different
 * key or waiting too long first calls charEntered(). On the full layout each key goes straight to
 * charEntered(char). All state is static and shared, so init must run before any key event. The
 * method field, cycled with '#' or set by setMethod, controls case and digit-only entry.
 */
package shm.mobile.shgui;

import java.util.Hashtable;

import shm.mobile.shgui.event.InputMethodListener;

public class InputMethodKeyboard extends Thread {
    
    public static final int KEYB_NUMERIC = 0;
    public static final int KEYB_FULL    = 1;
    public static final int KEYB_HALF    = 2;
    
    public static final int METHOD_NORMAL     = 0;
    public static final int METHOD_CAPITALIZE = 1;
    public static final int METHOD_CAPS       = 2;
    public static final int METHOD_NUMERIC    = 3;
    
    /**
     * Must hold KEYB_NUMERIC, KEYB_FULL or KEYB_HALF; any other value makes keyPressed do nothing,
     * because no switch case matches.
     */
    public static int keybType;
    
    /**
     * Indexed directly by the key's character code: 58 slots reach '9' (code 57), and only '0' to
     * '9' are filled, so every other code in range finds null.
     */
    private static char[][] numericMap = new char[58][];
    /**
     * Maps an Integer key code to the characters that key cycles through on the half layout; codes
     * not put here return null and are ignored.
     */
    private static Hashtable halfMap = new Hashtable();
    protected static InputMethodListener listener = null;
    /**
     * lastKey, lastKeyTime and charIndex together track the multi-tap cycle: which key was pressed
     * last, when, and which of its characters is showing.
     */
    private static int lastKey;
    protected static long lastKeyTime;
    private static byte charIndex;
    
    protected static CursorThread cursorThread;
    public static SymbolSelector selector;
    /**
     * enterChar is true while a cycled character is pending since the last charEntered() call;
     * caps makes cycled characters upper case.
     */
    protected static boolean caps = false, enterChar = false;
    protected static int method = InputMethodKeyboard.METHOD_NORMAL;
    /**
     * Milliseconds within which a repeat of the same key advances the cycle instead of starting a
     * new character.
     */
    protected static final int charDelay = 700;
    
    /**
     * Must run once before any key event, because keyPressed and setListener use the cursor thread
     * and selector created here.
     */
    public static void init() {
        selector = new SymbolSelector();
		cursorThread = new CursorThread();
		cursorThread.start();
        
        numericMap['0'] = new char[] { ' ', '0' };
        numericMap['1'] = new char[] { '.', ',', '?', '!', '\'', '-', '1' };
        numericMap['2'] = new char[] { 'a', 'b', 'c', '2' };
        numericMap['3'] = new char[] { 'd', 'e', 'f', '3' };
        numericMap['4'] = new char[] { 'g', 'h', 'i', '4' };
        numericMap['5'] = new char[] { 'j', 'k', 'l', '5' };
        numericMap['6'] = new char[] { 'm', 'n', 'o', '6' };
        numericMap['7'] = new char[] { 'p', 'q', 'r', 's', '7' };
        numericMap['8'] = new char[] { 't', 'u', 'v', '8' };
        numericMap['9'] = new char[] { 'w', 'x', 'y', 'z', '9' };
        
        halfMap.put(new Integer('q'), new char[] { });
        halfMap.put(new Integer('e'), new char[] { });
        halfMap.put(new Integer('t'), new char[] { });
        halfMap.put(new Integer('u'), new char[] { });
        halfMap.put(new Integer('o'), new char[] { 'o', 'p' });
        halfMap.put(new Integer('a'), new char[] { });
        halfMap.put(new Integer('d'), new char[] { });
        halfMap.put(new Integer('g'), new char[] { 'g', 'h' });
        halfMap.put(new Integer('j'), new char[] { 'j', 'k' });
        halfMap.put(new Integer('l'), new char[] { });
        halfMap.put(new Integer('z'), new char[] { });
        halfMap.put(new Integer('c'), new char[] { });
        halfMap.put(new Integer('b'), new char[] { });
        halfMap.put(new Integer('m'), new char[] { });
        halfMap.put(new Integer('!'), new char[] { });
        halfMap.put(new Integer('-'), new char[] { });
        halfMap.put(new Integer('?'), new char[] { });
        halfMap.put(new Integer('\''), new char[] { });
        halfMap.put(new Integer('.'), new char[] { '.', ',' });
        halfMap.put(new Integer(';'), new char[] { ':', ';' });
        halfMap.put(new Integer('@'), new char[] { });

        halfMap.put(new Integer('1'), new char[] { '1' });
        halfMap.put(new Integer('2'), new char[] { '2' });
        halfMap.put(new Integer('3'), new char[] { '3' });
        halfMap.put(new Integer('4'), new char[] { '4' });
        halfMap.put(new Integer('5'), new char[] { '5' });
        halfMap.put(new Integer('6'), new char[] { '6' });
        halfMap.put(new Integer('7'), new char[] { '7' });
        halfMap.put(new Integer('8'), new char[] { '8' });
        halfMap.put(new Integer('9'), new char[] { '9' });
        halfMap.put(new Integer('0'), new char[] { });
    }
    
    public synchronized static void keyPressed(final int keyCode) {
        switch (keybType) {
            case KEYB_NUMERIC:
                if (keyCode == '*') {
                    // * Key, call symbol selector
                    enterChar = false;
                    listener.charEntered();
                    selector.show(listener);
                    return;
                }
                else if (keyCode == '#') {
                    // hash key, change cap mode
                    enterChar = false;
                    listener.charEntered();
                    // Cycles normal, capitalize, caps, numeric, then back to normal, and shows the
                    // new mode's popup.
                    method++;
                    if (method > InputMethodKeyboard.METHOD_NUMERIC) method = InputMethodKeyboard.METHOD_NORMAL;
                    setMethod(method, true);
                    return;
                }
                else if (method == InputMethodKeyboard.METHOD_NUMERIC && keyCode >= '0' && keyCode <= '9') {
                    listener.charEntered((char)keyCode);
                    enterChar = false;
                    return;
                }
                
                final long p = System.currentTimeMillis();
                // Example: pressing '2' three times, each within 700 ms of the last, gives
                // charIndex 0, 1, 2 and so 'a', 'b', 'c'; a longer pause starts over at 'a'.
                if (lastKey == keyCode && p < lastKeyTime + charDelay) {
                    charIndex++;
                }
                else {
                    // Capitalize mode upper-cases only the first character: once a character has
                    // been pending and a new key starts the next one, the mode falls back to
                    // normal and caps is cleared.
                    if (method == InputMethodKeyboard.METHOD_CAPITALIZE && enterChar) {
                        method = InputMethodKeyboard.METHOD_NORMAL;
                        caps = false;
                    }
                    enterChar = false;
                    listener.charEntered();
                    charIndex = 0;
                }
                lastKeyTime = System.currentTimeMillis();
				cursorThread.wakeUp();
                
                if (InputMethodKeyboard.listener == null) {
                    return;
                }
                
                enterChar = true;
                if (keyCode >= 0 && keyCode < numericMap.length) {
                    final char[] chars = InputMethodKeyboard.numericMap[keyCode];
                    if (chars == null) return;

                    // Wraps the cycle: a fifth quick press of '2' gives index 4, past the four
                    // entries, so it returns to 'a'.
                    if (charIndex >= chars.length) charIndex = 0;
                
                    listener.charChanged( (caps) ? Character.toUpperCase(chars[charIndex]) : chars[charIndex] );
                    // lastKey is set only when a character was found, so a key with no map entry
                    // never continues a cycle.
                    lastKey = keyCode;
                }
                break;
            case KEYB_FULL:
                // Negative codes, such as the navigation and soft keys in Keys, are not text, so
                // they are dropped.
                if (keyCode <= 0 || keyCode == Keys.SK_LEFT || keyCode == Keys.SK_RIGHT) { // soft key codes are ignored
                    return;
                }
                else if (method == InputMethodKeyboard.METHOD_NUMERIC && (keyCode < '0' || keyCode > '9')) {
                    return;
                }
                
                if ( (char)keyCode == '@' ) {
                    listener.charEntered();
                    selector.show(listener); return;
                }
                // Only METHOD_CAPS upper-cases here; capitalize mode has no effect on the full
                // layout.
                listener.charEntered( (method == InputMethodKeyboard.METHOD_CAPS) ?
                    Character.toUpperCase( (char)keyCode) : (char)keyCode);
                break;
            case KEYB_HALF:
                final long p2 = System.currentTimeMillis();
                // '.' opens the symbol selector, so it is checked before the map lookup.
                if ( (char)keyCode == '.' ) {
                    listener.charEntered();
                    selector.show(listener); return;
                }
                else if (lastKey == keyCode && p2 - lastKeyTime < charDelay) {
                    charIndex++;
                }
                else {
                    listener.charEntered();
                    charIndex = 0;
                }
                lastKeyTime = System.currentTimeMillis();
				cursorThread.wakeUp();
                
                if (InputMethodKeyboard.listener == null) {
                    return;
                }
                
                enterChar = true;
                // Boxing the code matches the Integer keys put in init.
                final char[] chars2 = (char[])InputMethodKeyboard.halfMap.get(new Integer(keyCode));
                if (chars2 == null) return;

                if (charIndex >= chars2.length) charIndex = 0;
                
                listener.charChanged( (caps) ? Character.toUpperCase(chars2[charIndex]) : chars2[charIndex] );
                lastKey = keyCode;
                break;
        }
    }
    
    /**
     * On the numeric layout outside digit mode, holding a digit key replaces the pending letter
     * with the digit itself and finishes it: holding '2' after pressing it sends '2' instead of
     * 'a'. lastKey becomes -1, so the next press starts a fresh character. A repeat of a digit
     * that was not the last key is dropped, and every other repeat counts as another press.
     */
    public synchronized static void keyRepeated(final int keyCode) {
        if (InputMethodKeyboard.keybType == InputMethodKeyboard.KEYB_NUMERIC &&
            method != InputMethodKeyboard.METHOD_NUMERIC && 
            keyCode >= '0' && keyCode <= '9') {
            if (lastKey == keyCode) {
                enterChar = false;
                lastKey = -1;
                listener.charChanged((char)keyCode);
                listener.charEntered();
            }
            return;
        }
        keyPressed(keyCode);
    }
    
    /**
     * Resets to normal lower-case mode for each new target, but leaves lastKey, lastKeyTime and
     * charIndex unchanged.
     */
    protected static void setListener(final InputMethodListener l) {
        listener = l;
        method = InputMethodKeyboard.METHOD_NORMAL;
        enterChar = false;
        caps = false;
        cursorThread.wakeUp();
    }

    static void restart()
    {
        // Zeroing this puts the next press outside the 700 ms window even on the same key, so it
        // starts a new character.
        lastKeyTime=0;
        cursorThread.wakeUp();
    }

    
    
    /**
     * Sets caps and method together so they agree; an unknown k changes nothing. When showPopup is
     * true the screen shows the mode's label.
     */
    public static void setMethod(final int k, final boolean showPopup) {
        switch (k) {
            case InputMethodKeyboard.METHOD_NORMAL:
                caps = false;
                method = InputMethodKeyboard.METHOD_NORMAL;
                if (showPopup) Screen.showPopup("abc", 1000);
                break;
            case InputMethodKeyboard.METHOD_CAPITALIZE:
                caps = true;
                method = InputMethodKeyboard.METHOD_CAPITALIZE;
                if (showPopup) Screen.showPopup("Abc", 1000);
                break;
            case InputMethodKeyboard.METHOD_CAPS:
                caps = true;
                method = InputMethodKeyboard.METHOD_CAPS;
                if (showPopup) Screen.showPopup("ABC", 1000);
                break;
            case InputMethodKeyboard.METHOD_NUMERIC:
                caps = false;
                method = InputMethodKeyboard.METHOD_NUMERIC;
                if (showPopup) Screen.showPopup("123", 1000);
                break;
        }
    }
}
