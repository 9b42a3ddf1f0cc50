/*
 * Shows a modal box centred on the screen, with a text line over an animated loading sprite. show
 * sets the text, marks the dialog shown, starts a TimerThread if none exists and registers the
 * dialog as modal; a second show while shown only re-measures and re-centres it for the new text.
 * hide clears shown and removes the modal, and the timer loop then ends. shown and timer are
 * shared with the timer thread under mutex.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

public class BusyDialog extends Widget {
    private String text;
    private boolean shown;
    /**
     * The running animation thread; it clears this field itself when it stops.
     */
    private TimerThread timer;

    public BusyDialog() {
        super(screen);
    }

    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        synchronized (mutex) {
            computeSize();
            initialized = true;
        }
    }

    protected void setPosition(int x, int y) {
        synchronized (mutex) {
            // The given coordinates are ignored and the box is centred: a 240x320 screen at 0,0
            // and a 120x46 box give x 60, y 137.
            x = screen.x + (screen.xSize - xSize) / 2;
            y = screen.y + (screen.ySize - ySize) / 2;
            super.setPosition(x, y);
        }
    }

    protected void computeSize() {
        int tSize = Screen.fontSmallBold.stringWidth(text);
        // Text width plus 16, or 32 when the text is narrower than 16 px: 10 px of text gives 32,
        // and 100 px gives 116.
        xSize = 16 > tSize ? 32 : tSize + 16;
        ySize = 32 + Screen.fontSmallBold.getHeight();
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        if (!initialized || !shown) return;

        // The clip is the whole screen because the box floats over the other widgets.
        g.setClip(screen.x, screen.y, screen.getWidth(), screen.getHeight());
        Screen.paintSelection(g, Theme.bgFloatingComponent, x, y, xSize, ySize);
        g.setColor(Theme.colorFloatingComponentText);
        g.setFont(Screen.fontSmallBold);
        // The text's bottom sits 4 px above the centre, and the sprite's top-left sits 8 px left
        // of the centre on the centre line.
        g.drawString(text, x + xSize / 2, y + ySize / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        Theme.spriteLoading.setPosition(x + xSize / 2 - 8, y + ySize / 2);
        Theme.spriteLoading.paint(g);
    }

    public void show(String s) {
        synchronized (mutex) {
            text = s;
            if (!shown) {
                shown = true;
                // A new thread starts only when none is set; a thread that is still finishing
                // restarts itself in its tail.
                if (timer == null) {
                    timer = new TimerThread(this);
                    timer.start();
                }
                screen.setModal(this);
            } else {
                // Passes the current size and position, which computeSize and setPosition ignore,
                // only to re-measure and re-centre.
                viewPortSizeChanged(xSize, ySize);
                setPosition(x, y);
            }
        }
    }

    public void hide() {
        synchronized (mutex) {
            shown = false;
            screen.removeModal(this);
        }
    }

    /**
     * Static nested class, so it gets the dialog by reference rather than through an outer
     * instance.
     */
    static class TimerThread extends Thread {
        final BusyDialog dialog;

        TimerThread(BusyDialog dialog) {
            this.dialog = dialog;
        }

        public void run() {
            // Advances the sprite every 150 ms until hide clears shown. The thread then clears
            // timer so the next show starts a new one, or starts it itself for a show that came
            // after the loop ended and found this thread still set.
            while (dialog.shown) {
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                Theme.spriteLoading.nextFrame();
                dialog.repaint();
            }
            // The same mutex that show holds, so show either sees timer still set and leaves the
            // restart to this block, or sees it null and starts a thread itself.
            synchronized (mutex) {
                dialog.timer = null;
                if (dialog.shown) {
                    dialog.timer = new TimerThread(dialog);
                    dialog.timer.start();
                }
            }
        }
    }
}
