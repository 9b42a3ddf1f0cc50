package shm.mobile.shgui.event;

/**
 * Implement this interface if you want to be notified about key events of a widget.
 */

public interface KeyListener {

    /**
     * arg is untyped. Each method returns a boolean to its caller.
     */
    public boolean keyPressed(Object arg, int keyCode);
    public boolean keyReleased(Object arg, int keyCode);
    public boolean keyRepeated(Object arg, int keyCode);
    
}
