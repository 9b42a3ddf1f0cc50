/*
 * Callback interface whose single method receives an image as a byte array.
 */
package shm.mobile.shgui.event;

public interface CameraListener {
    public void imageCaptured (byte[] jpegData);
}
