/*
 * A list row for a Contact. paint() reads the icon and name from the contact on every draw, so
 * status or name changes show without rebuilding the row.
 */
package shm.mobile.shmessenger.ui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.DefaultListItem;
import shm.mobile.shmessenger.core.Contact;

public class ListItemContact
    extends DefaultListItem
{
    public Contact contact;

    /**
     * Row index into UI.PROTOCOL_ICONS, the protocol family (protocol >> 4); contact.status picks
     * the column.
     */
    public int     protoImg;

    public ListItemContact(Contact contact) {
        super(contact.name, null);
        this.contact = contact;
        protoImg = contact.protocol >> 4;
    }

    public void paint(
        Graphics g,
        int x,
        int y)
    {
        img = UI.PROTOCOL_ICONS[protoImg][contact.status];
        text = contact.name;
        super.paint(g, x, y);
    }
}
