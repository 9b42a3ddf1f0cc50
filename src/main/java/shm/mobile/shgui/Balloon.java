/*
 * Draws a chat-style bubble: a bold title line above a Label that holds the message body, with an
 * optional image and arrow on the left or the right, depending on direction. viewPortSizeChanged
 * and setImageVisible give the label the bubble width minus the image, arrow and padding, and
 * computeSize then derives the height from the label. setPosition places the body after the image
 * for DIR_LEFT and at x for DIR_RIGHT, and paint draws from the same widths. Most input goes to
 * the label, but the right soft key copies the label's text into Clipboard.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;

public class Balloon extends Container {
    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT = 1;

    private Label label;
    private Image img;
    /**
     * imgWidth and arrowWidth are the horizontal space kept for the image and its arrow; both stay
     * 0 while no image is shown.
     */
    private int imgWidth = 0;
    private int arrowWidth = 0;
    /**
     * Left edge of the bubble body, which starts after the image and arrow for DIR_LEFT and at x
     * for DIR_RIGHT.
     */
    private int contentX;
    /**
     * Starts true, so the first setImage finds imgWidth 0 and goes through setImageVisible(true)
     * to reserve the space.
     */
    private boolean imgVisible = true;
    private int direction;

    private static final String LshGUICmdCopy = Labels.getLabel("shGUICmdCopy");


    public Balloon(Container container, String title, int direction) {
        super(container);
        this.title = title;
        this.direction = direction;
        label = new Label(this);
        label.setVPadding(0);
        label.setHPadding(0);
        hPadding = 4;
        vPadding = 2;
        // The back soft key carries the copy label; the copying in this class is done in
        // callKeyPressed.
        setBackCommand(new Command(this, LshGUICmdCopy));
    }

    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        synchronized (mutex) {
            xSize = vXSize;
            // Example: vXSize 240, a 32 px image, an 8 px arrow and hPadding 4 give the label 240
            // - 40 - 8 = 192 px; its height leaves out the title font and three vertical paddings.
            label.viewPortSizeChanged(vXSize - (imgWidth + arrowWidth) - 2 * hPadding, vYSize - Screen.fontSmallBold.getHeight() - 3 * vPadding);
            computeSize();
            initialized = true;
        }
    }

    private void computeSize() {
        synchronized (mutex) {
            // Title, label, two vertical paddings and 2 px, with 32 as the minimum: a 14 px font
            // and a 10 px label give 14 + 10 + 4 + 2 = 30, which becomes 32.
            ySize = Screen.fontSmallBold.getHeight() + label.ySize + 2 * vPadding + 2;
            if (ySize < 32) ySize = 32;
        }
    }

    protected void setPosition(int x, int y) {
        synchronized (mutex) {
            super.setPosition(x, y);
            contentX = direction == DIR_LEFT ? x + imgWidth + arrowWidth : x;
            // The label sits below the title, inset by hPadding from the body edge.
            label.setPosition(contentX + hPadding, y + 2 * vPadding + Screen.fontSmallBold.getHeight());
        }
    }

    protected void notifySizeChanged() {
        // The own height is recomputed first, so the parent reads the new ySize.
        computeSize();
        parent.notifySizeChanged();
    }

    protected void setActive(boolean active) {
        super.setActive(active);
        label.setActive(active);
    }

    protected void setVisible(boolean visible) {
        super.setVisible(visible);
        label.setVisible(visible);
    }

    protected void paintComponent(Graphics g, Widget component) {
        if (component == label)
            label.paint(g, false);
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        g.clipRect(x, y, xSize, ySize);

        // The background covers only the body, starting at contentX; its theme depends on
        // direction and on whether the bubble is active.
        if (active)
            Screen.paintSelection(g, direction == DIR_LEFT ? Theme.balloonSelected : Theme.balloonSelectedRight, contentX, y, xSize - (imgWidth + arrowWidth), ySize);
        else
            Screen.paintSelection(g, direction == DIR_LEFT ? Theme.balloon : Theme.balloonRight, contentX, y, xSize - (imgWidth + arrowWidth), ySize);

        if (img != null && imgVisible)
            if (direction == DIR_LEFT) {
                // The left arrow is anchored by its right edge one pixel inside the body, 8 px
                // below the top, and the image sits at the far left.
                g.drawImage(Theme.balloonArrow, contentX + 1, y + 8, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // The right arrow starts one pixel left of the body's right edge, and the image is
                // flush with the bubble's right edge.
                g.drawImage(Theme.balloonArrowRight, x + xSize - (imgWidth + arrowWidth) - 1, y + 8, Graphics.TOP | Graphics.LEFT);
                g.drawImage(img, x + xSize - imgWidth, y, Graphics.TOP | Graphics.LEFT);
            }

        g.clipRect(x, y, xSize - label.hPadding - 2, ySize);
        g.setColor(Theme.colorBalloonTitleText);
        g.setFont(Screen.fontSmallBold);
        // Each clipRect narrows the clip further, so the title is cut at the body's right side
        // rather than running under the image.
        g.clipRect(contentX, y, xSize - (label.hPadding + 2 + imgWidth + arrowWidth), ySize);
        g.drawString(title, contentX + hPadding + 2, y + vPadding + 2, Graphics.TOP | Graphics.LEFT);
        // The label is painted last, over the body background.
        label.paint(g, true);
    }

    public void repaint() {
        parent.repaint();
    }

    protected boolean callKeyPressed(int keyCode) {
        // The right soft key, or key code 3 on a full keyboard, copies the whole label text and
        // consumes the key; any other key goes to the label.
        if (keyCode == Keys.SK_RIGHT || (InputMethodKeyboard.keybType == InputMethodKeyboard.KEYB_FULL && keyCode == 3)) {
            Clipboard.text = label.getText();
            return true;
        } else
            return label.callKeyPressed(keyCode);
    }

    protected boolean callKeyReleased(int keyCode) {
        return label.callKeyReleased(keyCode);
    }

    protected boolean callPointerReleased(int px, int py) {
        return label.callPointerReleased(px, py);
    }

    public int getLineHeight() {
        return label.getLineHeight();
    }

    public boolean isEmpty() {
        return label.isEmpty();
    }

    public void setLineHeight(int lineHeight) {
        label.setLineHeight(lineHeight);
    }

    public void append(Image img, String attachment) {
        label.append(img, attachment);
    }

    public void append(String s, int color) {
        label.append(s, color);
    }

    public void append(String s) {
        // Text without an explicit colour takes the theme colour for this bubble's side.
        label.append(s, direction == DIR_LEFT ? Theme.colorBalloonTextLeft : Theme.colorBalloonTextRight);
    }

    public void setImage(Image img) {
        this.img = img;

        // With the image shown, space is reserved only when none has been reserved yet; otherwise
        // a repaint suffices. With the image hidden, the image is only stored.
        if (imgVisible)
            if (imgWidth == 0)
                setImageVisible(true);
            else
                repaint();
    }

    public void setImageVisible(boolean visible) {
        synchronized (mutex) {
            // Asking for visibility while img is null falls to the else branch, so no space is
            // reserved.
            if (visible && img != null) {
                imgWidth = img.getWidth();
                arrowWidth = 8;
                // Before the first viewPortSizeChanged the label is not laid out here; that call
                // later uses the widths set now.
                if (initialized)
                    label.viewPortSizeChanged(xSize - (imgWidth + arrowWidth) - 2 * hPadding, ySize - Screen.fontSmallBold.getHeight() - 3 * vPadding);
            } else {
                imgWidth = 0;
                arrowWidth = 0;
                // The label takes the whole body width again.
                if (initialized)
                    label.viewPortSizeChanged(xSize - 2 * hPadding, ySize - Screen.fontSmallBold.getHeight() - 3 * vPadding);
            }
            // Stored even when img is null, so a later setImage reserves the space.
            imgVisible = visible;
        }
        // Height and parent notification happen outside the lock, and only after the first layout.
        if (initialized) {
            computeSize();
            parent.notifySizeChanged();
            repaint();
        }
    }

    public int getDirection() {
        return direction;
    }
}
