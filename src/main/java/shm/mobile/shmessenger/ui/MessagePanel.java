/*
 * Holds a conversation's message balloons and draws the owner's buddy icon, framed, in the
 * top-right corner while showAvatar is on and an icon is set. Which paint pass draws it depends on
 * focus: the background pass when the owner's text field is inactive, the pass after the panel's
 * own paint when that field is active or this panel is inactive.
 */
package shm.mobile.shmessenger.ui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.Container;
import shm.mobile.shgui.Layout;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;

/**
 * Represents a message panel widget.
 * 
 */
class MessagePanel extends Panel {
    final ScreenIMWindow owner;

    MessagePanel(ScreenIMWindow window, Container parent, Layout layout) {
        super(parent, layout);
        this.owner = window;
    }

    protected void paintBackground(Graphics g) {
        super.paintBackground(g);
        if (owner.showAvatar && (owner.buddyIcon != null) && !owner.tMsg.isActive()) {
            paintAvatar(g);
        }
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        super.paint(g, parentRepaint);
        if (owner.showAvatar && (owner.buddyIcon != null) && (owner.tMsg.isActive() || !isActive())) {
            paintAvatar(g);
        }
    }

    /**
     * Paints buddy avatar.
     * 
     * @param g
     */
    private void paintAvatar(Graphics g) {
        // Draws the icon in the panel's top-right corner inside a 4-pixel selection frame.
        int BORDER = 4;

        int height = owner.buddyIcon.getHeight();
        int width = owner.buddyIcon.getWidth();

        // Example: a 240-pixel-wide panel and a 64-pixel icon give a frame starting at x+168 that
        // is 72 pixels wide, with the image at x+172, y+4.
        Screen.paintSelection(g, x + actualXSize - width - BORDER * 2,
                y, width + BORDER * 2, height + BORDER * 2);
        g.drawImage(owner.buddyIcon, x + actualXSize - width - BORDER,
                y + BORDER, Graphics.TOP | Graphics.LEFT);
    }
    
}
