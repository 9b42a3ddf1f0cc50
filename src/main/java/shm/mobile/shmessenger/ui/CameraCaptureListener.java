package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.event.CameraListener;

/**
 * Represents a class that listen for camera capture.
 * 
 */
class CameraCaptureListener implements CameraListener {
    final ScreenIMWindow window;

    CameraCaptureListener(ScreenIMWindow owner) {
        this.window = owner;
    }

    /**
     * Sending runs on a new thread, so this callback returns at once.
     */
    public void imageCaptured(byte[] img) {
        new ImageSendThread(this, img).start();
    }
    
}
