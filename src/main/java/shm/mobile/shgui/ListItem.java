/*
 * Base row type: List draws it with paint, sizes rows by height(), and honours visible.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

public abstract class ListItem {
    public int groupIndex;
    protected boolean visible = true;
    
    public abstract void paint(Graphics g, int x, int y);
    public abstract int height();
}
