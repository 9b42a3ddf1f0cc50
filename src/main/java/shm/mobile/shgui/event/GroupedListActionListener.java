package shm.mobile.shgui.event;

import shm.mobile.shgui.ListItem;

public interface GroupedListActionListener {
    /**
     * Passes the item, not an index; selection changes also tell whether it is a group header.
     */
    public void actionPerformed(ListItem item);
    public void selectionChanged (ListItem item, boolean isGroup);
}
