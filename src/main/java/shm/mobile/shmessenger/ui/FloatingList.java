/*
 * A List shown as a centred modal popup at three quarters of the viewport size.
 * viewPortSizeChanged records the full viewport so setPosition can centre the shrunken list in it.
 * A tap outside the list's bounds hides the popup and consumes the tap.
 */
package shm.mobile.shmessenger.ui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.List;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Theme;
import shm.mobile.shgui.Widget;

public class FloatingList
    extends List
{
    private int vXSize;
    private int vYSize;

    public FloatingList() {
        super(Widget.screen);
    }

    protected void viewPortSizeChanged(
        int vXSize,
        int vYSize)
    {
        this.vXSize = vXSize;
        this.vYSize = vYSize;
        // A 240x320 viewport gives the list 180x240.
        super.viewPortSizeChanged(vXSize * 3
            / 4, vYSize * 3
            / 4);
    }

    protected void setPosition(
        int x,
        int y)
    {
        // Requested coordinates are ignored. Continuing the example, (240-180)/2 = 30 and
        // (320-240)/2 = 40.
        super.setPosition((vXSize - xSize)
            / 2, (vYSize - ySize)
            / 2);
    }

    protected void paintBackground(Graphics g) {
        // Clip and fill extend one pixel on every side to draw a frame around the list.
        g.setClip(x - 1, y - 1, xSize + 2, ySize + 2);
        Screen.paintSelection(
            g,
            Theme.bgFloatingComponent,
            x - 1,
            y - 1,
            xSize + 2,
            ySize + 2);
    }

    protected boolean callPointerPressed(
        int px,
        int py)
    {
        // The press is consumed, so nothing under the popup receives it.
        if (px < x || py < y || px > xMax || py > yMax) {
            hide();
            return true;
        }
        return super.callPointerPressed(px, py);
    }

    public void show() {
        screen.setModal(this);
    }

    public void hide() {
        screen.removeModal(this);
    }
}
