package shm.mobile.shgui.event;

/**
 * Implement this interface if you want to be notified about key events of a widget.
 */

public interface KeyListener {

    /**
     * component is untyped. Each method returns a boolean to its caller.
     */
    public boolean keyPressed(Object component, int keyCode);
    public boolean keyReleased(Object component, int keyCode);
    public boolean keyRepeated(Object component, int keyCode);
    
}
