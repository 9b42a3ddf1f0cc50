/*
 * Sends one camera capture to the window's contact on its own thread, naming it after the current
 * millisecond count with a .jpg suffix. An interruption is only logged; any other failure also
 * shows a localized error naming the file, followed on a new line by the exception text.
 */
package shm.mobile.shmessenger.ui;

import java.io.InterruptedIOException;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Screen;
import shm.mobile.shmessenger.Main;

/**
 * Represents a thread that sends the captured image via camera.
 * 
 */
class ImageSendThread extends Thread {
    final CameraCaptureListener listener;

    private final byte[] img;

    ImageSendThread(CameraCaptureListener listener, byte[] img) {
        this.listener = listener;
        this.img = img;
    }

    public void run() {
        String filename = System.currentTimeMillis() + ".jpg";
        try {
            Main.ref.sendFile(listener.window.contact, filename, img);
        } catch (InterruptedIOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
            Screen.showError(Labels.getMessage(UI.LerrSendFile, new String[] { filename }) + "\n" + e);
        }
    }
    
}
