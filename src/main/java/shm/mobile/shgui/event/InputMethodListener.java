/*
 * Callback interface for character input: changed or entered characters, whole strings, and cursor
 * visibility.
 */
package shm.mobile.shgui.event;

public interface InputMethodListener {

    public void charChanged (char c);

    public void charEntered ();

    /**
     * Overload of the no-argument charEntered that also passes the key code.
     */
    public void charEntered (int keyCode);
    
    public void textEntered (String text);

    public void insertText (String text);
    
    public void setCursorVisible (boolean visible);
}
