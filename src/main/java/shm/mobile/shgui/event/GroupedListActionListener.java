package shm.mobile.shgui.event;

import shm.mobile.shgui.ListItem;

public interface GroupedListActionListener {
    /**
     * Passes the item, not an index; selection changes also carry the state.
     */
    public void actionPerformed(ListItem item);
    public void selectionChanged (ListItem item, boolean state);
}
