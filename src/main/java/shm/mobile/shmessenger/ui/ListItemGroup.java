/*
 * A list group header that keeps a reference to its Group, so selections map back to the model.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.ListGroup;
import shm.mobile.shmessenger.core.Group;

public class ListItemGroup
    extends ListGroup
{
    public Group group;

    public ListItemGroup(Group group) {
        super(group.name);
        this.group = group;
    }
}
