/*
 * File dialog tied to a chat window: each file the user picks is handed, with its size, to a new
 * FileSendThread, which reaches the window's contact through this chooser.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.Container;
import shm.mobile.shgui.FileChooserDialog;

/**
 * Represents send file dialog.
 * 
 */
class SendFileChooser extends FileChooserDialog {
    final ScreenIMWindow window;

    SendFileChooser(ScreenIMWindow owner, Container parent) {
        super(parent);
        this.window = owner;
    }

    protected void fileSelected(String filename, long size) {
        new FileSendThread(this, filename, size).start();
    }
    
}
