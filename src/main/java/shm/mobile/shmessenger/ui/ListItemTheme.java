/*
 * A list row carrying a theme id alongside its display name, so code can read the id back from a
 * selection.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.DefaultListItem;

public class ListItemTheme
    extends DefaultListItem
{
    private String id;

    public ListItemTheme(
        String id,
        String name)
    {
        super(name, null);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
