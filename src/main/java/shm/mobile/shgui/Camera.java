/*
 * Shows a full-screen camera preview built on the MMAPI. start remembers the current widget, opens
 * a player through initCamera, fits the preview into the widget while keeping the source aspect
 * ratio, and starts it. capture takes a JPEG snapshot on a worker thread, stops the preview and
 * shows SnapshotCanvas with a thumbnail; from there Accept closes and hands the bytes to the
 * listener, and Back returns to the live preview. Cancel and errors call close, which returns to
 * the remembered widget. start, swapCameras and takeSnapshot share mutex, and player and
 * videoControl are replaced on every initCamera.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.CameraListener;
import shm.mobile.shgui.event.CommandListener;

public class Camera extends Widget implements CommandListener {
    private static final String LshGUICmdBack = Labels.getLabel("shGUICmdBack");
    private static final String LshGUIMsgWait = Labels.getLabel("shGUIMsgWait");
    private static final String LshGUICmdCapture = Labels.getLabel("shGUICmdCapture");
    private static final String LshGUICmdSwapCameras = Labels.getLabel("shGUICmdSwapCameras");
    private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");
    private static final String LshGUICmdAccept = Labels.getLabel("shGUICmdAccept");


    /**
     * Points to this instance, so SnapshotCanvas can make it current again and use it as command
     * listener.
     */
    private Camera ref;
    private Command cmdCapture;
    private Command cmdSwapCameras;
    private Command cmdCancel;
    private Command cmdBack;
    private Command cmdAccept;

    VideoControl videoControl;
    Player player;

    private CameraListener listener;
    SnapshotCanvas snapshotCanvas;
    /**
     * JPEG bytes of the last snapshot, cleared when it is accepted, cancelled or discarded with
     * Back.
     */
    byte[] imgData;
    private Image thumb;

    /**
     * Device index, toggled between 0 and 1 by swapCameras.
     */
    private int dev;
    private boolean started = false;
    private Widget caller;
    /**
     * Preview size worked out in start and reused by swapCameras and for the thumbnail.
     */
    int xs, ys;
    private long lastSwap;

    public Camera(String title) {
        super(screen);
        cmdCapture = new Command(this, LshGUICmdCapture);
        cmdSwapCameras = new Command(this, LshGUICmdSwapCameras);
        cmdCancel = new Command(this, LshGUICmdCancel);
        cmdBack = new Command(this, LshGUICmdBack);
        cmdAccept = new Command(this, LshGUICmdAccept);
        ref = this;
        this.title = title;
        snapshotCanvas = new SnapshotCanvas();
        setBackCommand(cmdCancel);
        addMenuCommand(cmdCapture);
        setCommandListener(this);
    }

    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        xSize = vXSize;
        ySize = vYSize;
        initialized = true;
    }

    public void paint(Graphics g, boolean parentRepaint) {
        g.setColor(Theme.colorBgCamera);
        g.fillRect(x, y, xSize, ySize);
    }

    public boolean initCamera(int device) {
        // A player closed by an earlier close or swap is dropped, so the fallbacks are tried.
        player = null;
        try {
            try {
                player = Manager.createPlayer(new StringBuffer("capture://devcam").append(device).toString());
            } catch (Exception e) {
            }

            if (player == null)
                try {
                    player = Manager.createPlayer("capture://image");
                } catch (Exception e) {
                }
            if (player == null)
                player = Manager.createPlayer("capture://video");
            // The player must be realized before its VideoControl can be fetched.
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                    screen.getCanvas());

            videoControl.setDisplayFullScreen(false);
            videoControl.setVisible(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            close();
            Screen.showError(new StringBuffer("initCamera: ").append(e.toString()).toString());
            return false;
        }
    }

    public void start(CameraListener listener) {
        synchronized (mutex) {
            // Remembered so close can return to the widget shown before the camera.
            caller = screen.getCurrent();
            this.listener = listener;
            started = true;

            try {
                this.listener = listener;

                // initCamera has closed the camera and shown the error if it failed.
                if (!initCamera(0)) return;

                screen.setCurrent(this);

                int sourceWidth = videoControl.getSourceWidth();
                int sourceHeight = videoControl.getSourceHeight();

                // Full height first, with the width from the aspect ratio; if that is too wide,
                // full width instead: a 240x320 widget and a 640x480 source give 426 wide, so the
                // preview becomes 240x180.
                this.ys = getYSize();
                this.xs = (getYSize() * sourceWidth) / sourceHeight;

                if (this.xs > getXSize() || this.ys > getYSize()) {
                    this.xs = getXSize();
                    this.ys = (getXSize() * sourceHeight) / sourceWidth;
                }

                videoControl.setDisplaySize(this.xs, this.ys);
                // Centred in the widget: a 180 px tall preview in 320 px sits 70 px below y.
                videoControl.setDisplayLocation(x + (xSize - videoControl.getDisplayWidth()) / 2,
                        y + (ySize - videoControl.getDisplayHeight()) / 2);
                videoControl.setVisible(true);

                screen.repaint();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                close();
                started = false;
            }
        }
    }

    public void swapCameras() {
        synchronized (mutex) {
            if (!started) return;

            // Swaps within 3000 ms of the last one are ignored.
            if (lastSwap + 3000 > System.currentTimeMillis()) return;

            try {
                try {
                    player.close();
                } catch (Exception e) {
                }
                // Polls every 100 ms until the player is closed before the other device is opened.
                while (player.getState() != Player.CLOSED) {
                    Thread.sleep(100);
                }
                player = null;
                videoControl = null;
                System.gc();

                lastSwap = System.currentTimeMillis();
                dev = dev == 1 ? 0 : 1;
                initCamera(dev);

                player.start();

                // Reuses the size from start instead of measuring the new source.
                videoControl.setDisplaySize(xs, ys);
                videoControl.setDisplayLocation(x + (xSize - videoControl.getDisplayWidth()) / 2,
                        y + (ySize - videoControl.getDisplayHeight()) / 2);
                videoControl.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final byte[] takeSnapshot() throws Exception {
        synchronized (mutex) {
            byte[] img = null;

            String encodings = System.getProperty("video.snapshot.encodings");
            // Without this system property, no snapshot is tried and null is returned.
            if (encodings == null) return null;

            try {
                // Asks for a 320x240 JPEG first, then for the platform's default JPEG size.
                img = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
            } catch (Exception e) {
            }

            if (img == null)
                img = videoControl.getSnapshot("encoding=jpeg");

            return img;
        }
    }

    public void close() {
        // Ends the session, closes the player if there is one and returns to the caller if one was
        // remembered.
        started = false;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            System.gc();
        }

        if (caller != null)
            screen.setCurrent(caller);
    }

    public void capture() {
        // The snapshot runs on its own thread, so the key or command handler returns at once.
        new Thread() {
            public void run() {
                try {
                    imgData = takeSnapshot();
                    // Without a snapshot the live preview stays.
                    if (imgData == null) return;
                    // The overlay is hidden and the player stopped before SnapshotCanvas takes the
                    // screen.
                    videoControl.setVisible(false);
                    player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                    Screen.showError(e.toString());
                }
                if (imgData != null)
                    snapshotCanvas.show();
            }
        }.start();
    }

    public void accept() {
        // Closes first, so the caller is current before the listener receives the bytes.
        thumb = null;
        close();
        listener.imageCaptured(imgData);
        imgData = null;
    }

    public boolean callKeyPressed(int keyCode) {
        // Select or Enter captures, and the star key swaps cameras.
        if (keyCode == Keys.SELECT || keyCode == Keys.ENTER) {
            capture();
            return true;
        } else if (keyCode == Canvas.KEY_STAR) {
            swapCameras();
            return true;
        }

        return false;
    }

    public void commandAction(Command cmd) {
        if (cmd.equals(cmdCancel)) {
            imgData = null;
            thumb = null;
            close();
        } else if (cmd.equals(cmdCapture))
            capture();
        else if (cmd.equals(cmdSwapCameras))
            swapCameras();
        else if (cmd.equals(cmdBack)) {
            // Back from the snapshot discards it, returns to the preview, restarts the player and
            // shows the overlay again.
            screen.setCurrent(ref);
            imgData = null;
            thumb = null;
            System.gc();
            try {
                player.start();
                videoControl.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
                close();
                Screen.showError(e.toString());
            }
        } else if (cmd.equals(cmdAccept))
            accept();
    }

    /**
     * Second screen showing the captured still; it shares the Camera's commands and uses the
     * Camera as its command listener.
     */
    class SnapshotCanvas extends Widget {
        public SnapshotCanvas() {
            super(screen);
            title = Camera.this.title;
            addMenuCommand(cmdAccept);
            setBackCommand(Camera.this.cmdBack);
            setCommandListener(ref);
        }

        protected void viewPortSizeChanged(int vXSize, int vYSize) {
            xSize = vXSize;
            ySize = vYSize;
            initialized = true;
        }

        public void show() {
            thumb = null;
            screen.setCurrent(this);
            Image image = Image.createImage(imgData, 0, imgData.length);
            // An image that already fits within xs by ys is shown as is; a larger one is scaled
            // down and the decoded original is dropped.
            if (image.getWidth() <= xs && image.getHeight() <= ys)
                thumb = image;
            else {
                thumb = createThumbnail(image, xs, ys);
                image = null;
                System.gc();
            }
            repaint();
        }

        private Image createThumbnail(Image image,
                                      int thumbWidth,
                                      int thumbHeight) {
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();

            // -1 for one size derives it from the aspect ratio: width 160 with a 640x480 source
            // gives height 120.
            if (thumbHeight == -1) {
                thumbHeight = thumbWidth * sourceHeight / sourceWidth;
            } else if (thumbWidth == -1) {
                thumbWidth = thumbHeight * sourceWidth / sourceHeight;
            }

            Image thumb = Image.createImage(thumbWidth, thumbHeight);
            Graphics g = thumb.getGraphics();

            // Nearest-neighbour scaling: each target pixel gets a 1x1 clip, and the source is
            // drawn shifted so its pixel (dx, dy) lands there. With 640 source and 240 target
            // width, x 3 maps to dx 8.
            for (int y = 0; y < thumbHeight; y++) {
                for (int x = 0; x < thumbWidth; x++) {
                    g.setClip(x, y, 1, 1);
                    int dx = x * sourceWidth / thumbWidth;
                    int dy = y * sourceHeight / thumbHeight;
                    g.drawImage(image, x - dx, y - dy,
                            Graphics.LEFT | Graphics.TOP);
                }
            }

            // Returns an immutable copy of the drawn thumbnail.
            return Image.createImage(thumb);
        }

        public void paint(Graphics g, boolean parentRepaint) {
            g.setColor(Theme.colorBgCamera);
            g.fillRect(x, y, xSize, ySize);

            // The wait message shows until show has built the thumbnail.
            if (thumb == null) {
                g.setColor(Theme.colorCameraText);
                g.drawString(LshGUIMsgWait, x + xSize / 2, y + ySize / 2, Graphics.TOP | Graphics.HCENTER);
            } else
                g.drawImage(thumb, x + xSize / 2, y + ySize / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        public boolean computeSize() {
            return false;
        }
    }
}
