/*
 * Shows a text-only push button whose width comes from the viewport and whose height comes from
 * the bold small font, with a 20 px minimum. The select keys, soft select, key 5 or a pointer
 * release call action, which is empty here, after a key listener has had the first chance to
 * consume the key.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Button extends Widget {
    private String text = "";

    public Button(Container parent, String s) {
        super(parent);
        // s must be non-null, since toString is called on it.
        text = s.toString();
    }

    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        synchronized (mutex) {
            xSize = vXSize;
            computeSize();
            initialized = true;
        }
    }

    private void computeSize() {
        // A 14 px font gives the 20 px minimum, and an 18 px font gives 22.
        ySize = Screen.fontSmallBold.getHeight() > 16 ? Screen.fontSmallBold.getHeight() + 4 : 20;
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        if (!initialized) return;
        g.setColor(Theme.colorButtonText);
        g.setFont(Screen.fontSmallBold);
        // The text's bottom sits 2 px above the button's bottom, 4 px in from the left.
        g.drawString(text, x + 4, y + ySize - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Hook called on activation; it does nothing in this class.
     */
    protected void action() {
    }

    protected boolean callKeyPressed(int keyCode) {

        if (keyListener != null && keyListener.keyPressed(this, keyCode)) return true;

        if (keyCode == Keys.SELECT
                || keyCode == Keys.SW_SELECT
                || keyCode == Canvas.KEY_NUM5)
            action();
        else
            return false;
        return true;
    }

    protected boolean callKeyReleased(int keyCode) {
        if (keyListener != null && keyListener.keyReleased(this, keyCode)) return true;
        return false;
    }

    protected boolean callPointerReleased(int px, int py) {
        // Any pointer release activates the button, without checking px and py.
        action();
        return true;
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s.toString();
        parent.repaint();
    }
}
