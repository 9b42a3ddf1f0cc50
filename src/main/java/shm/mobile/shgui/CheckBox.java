/*
 * Shows a row with a check mark image, an optional icon and text, which toggles on a pointer
 * release or a select-type key. A CheckBoxListener set with setListener is asked first and can
 * veto the change by returning false. setSelected and setText repaint the parent only while the
 * box is visible.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.shgui.event.CheckBoxListener;

public class CheckBox extends Widget {
    /**
     * Empty for the constructor that takes no text.
     */
    private String text = "";
    private boolean checked = false;

    private CheckBoxListener stateListener;
    private Image img;

    public CheckBox(Container parent, String s) {
        super(parent);
        text = s.toString();
    }

    public CheckBox(Container parent) {
        super(parent);
    }

    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        synchronized (mutex) {
            xSize = vXSize;
            computeSize();
            initialized = true;
        }
    }

    protected boolean computeSize() {
        // A 14 px font gives the 20 px minimum height, and an 18 px font gives 22.
        ySize = Screen.fontSmallBold.getHeight() > 16 ? Screen.fontSmallBold.getHeight() + 4 : 20;
        return false;
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        if (!initialized) return;

        // Text starts 23 px in, after the check image, or 5 px plus the icon width further when an
        // icon is set.
        int xd = x + 23;
        if (img != null) xd += 5 + img.getWidth();

        // The clip stays inside the horizontal padding, so long text is cut.
        g.clipRect(x + hPadding, y, xSize - 2 * hPadding, ySize);

        g.setColor(Theme.colorCheckBoxText);
        g.setFont(Screen.fontSmallBold);
        g.drawString(text, xd, y + ySize - 3, Graphics.BOTTOM | Graphics.LEFT);

        // The check image and the icon share the text's bottom line, 3 px above the box bottom.
        if (checked)
            g.drawImage(Theme.cbChecked, x + 5, y + ySize - 3, Graphics.BOTTOM | Graphics.LEFT);
        else
            g.drawImage(Theme.cbUnchecked, x + 5, y + ySize - 3, Graphics.BOTTOM | Graphics.LEFT);

        if (img != null)
            g.drawImage(img, x + 8 + Theme.cbChecked.getWidth(), y + ySize - 3, Graphics.BOTTOM | Graphics.LEFT);

    }

    protected boolean callPointerReleased(int px, int py) {
        // When the listener vetoes, a pointer release returns false, while the keys below still
        // consume the press.
        if (stateListener == null || stateListener.stateChanged(this, !checked)) {
            setSelected(!checked);
            return true;
        }
        return false;
    }

    protected boolean callKeyPressed(int keyCode) {
        if (keyListener != null && keyListener.keyPressed(this, keyCode)) return true;

        if (keyCode == Keys.SELECT || keyCode == Keys.SW_SELECT ||
                keyCode == Keys.ENTER || keyCode == Keys.LF || keyCode == Canvas.KEY_NUM5) {
            // The listener gets the new state and must return true for the toggle to happen.
            if (stateListener == null || stateListener.stateChanged(this, !checked))
                setSelected(!checked);
            return true;
        }
        return false;
    }

    protected boolean callKeyReleased(int keyCode) {
        if (keyListener != null && keyListener.keyReleased(this, keyCode)) return true;
        return false;
    }

    public void setListener(CheckBoxListener listener) {
        stateListener = listener;
    }

    public void setImage(Image img) {
        this.img = img;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean checked) {
        // Sets the state directly, without asking the listener.
        this.checked = checked;

        if (visible)
        parent.repaint();
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        // s must be non-null, since toString is called on it.
        text = s.toString();
        if (visible)
        parent.repaint();
    }
}
