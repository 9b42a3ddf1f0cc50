/*
 * Streams a file the user picked to the window's contact on its own thread. run opens the path
 * read-only through Connector and passes the open data stream to Main.ref.sendFile, under the name
 * that follows the last '/'. It then closes the stream and the connection whatever the outcome.
 */
package shm.mobile.shmessenger.ui;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Screen;
import shm.mobile.shmessenger.Main;

/**
 * Represents a thread that send the specified file.
 * 
 */
class FileSendThread extends Thread {
    StreamConnection conn;
    DataInputStream in;
    final SendFileChooser chooser;

    private final String filename;
    private final long size;

    FileSendThread(SendFileChooser chooser, String filename, long size) {
        this.chooser = chooser;
        this.filename = filename;
        this.size = size;
        conn = null;
        in = null;
    }

    public void run() {
        try {
            conn = (StreamConnection) Connector.open(filename, Connector.READ);
            in = ((InputConnection) conn).openDataInputStream();
            // Example: a path ending in /photos/a.png is sent under the name a.png; the size
            // reported by the chooser is passed as an int.
            Main.ref.sendFile(chooser.window.contact, filename.substring(
                    filename.lastIndexOf('/') + 1), in, (int) size);

        } catch (InterruptedIOException e) {
            // An interruption is only logged; unlike other failures it shows no error dialog.
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
            Screen.showError(Labels.getMessage(UI.LerrSendFile, new String[] { filename }));

        } finally {
            // Each close has its own try, so a failure closing the stream, including a stream left
            // null when opening failed, still lets the connection close.
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
