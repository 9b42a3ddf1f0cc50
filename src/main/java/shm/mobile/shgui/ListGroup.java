/*
 * Group header row: each paint chooses the expanded or collapsed theme icon and forces the group
 * text color before the default row drawing.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a group of items in a list.
 */
public class ListGroup extends DefaultListItem {
    public int index;
    int gSize;
    public int size;
    boolean expanded = false;
    
    public ListGroup(String text) {
        super(text, null);
    }

    public void paint(Graphics g, int x, int y) {
        img = expanded ? Theme.glExpanded : Theme.glCollapsed;
        if (color != Theme.colorListGroupText)
            color = Theme.colorListGroupText;
        super.paint(g, x, y);
    }
}
