/*
 * A panel for moving a contact to another group. init() must run first: it stores the contact and
 * its current group, and fills the combo box with group names of the same protocol. Move sends the
 * change to the client, mirrors it in the buddy list and returns to the main screen. Cancel just
 * returns there.
 */
package shm.mobile.shmessenger.ui;

import java.util.Vector;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.ComboBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Label;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Contact;
import shm.mobile.shmessenger.core.Group;

public class ScreenMoveBuddy
    extends Panel
    implements
    CommandListener
{
    private ComboBox           cGroups;
    private Label              label;
    private final Command      cmdMove        = new Command(
                                                  this,
                                                  Labels.getLabel("moveBuddyCmdMove"));
    private final Command      cmdCancel      = new Command(
                                                  this,
                                                  Labels.getLabel("shGUICmdCancel"));

    private final String       LmoveBuddyTitle = Labels.getLabel("moveBuddyTitle");
    private final String       LmoveBuddyLabel = Labels.getLabel("moveBuddyLabel");

    private Contact            contact;

    private String currentGroup;

    public ScreenMoveBuddy(Container parent) {
        super(parent, new VerticalLayout());
        setTitle(LmoveBuddyTitle);
        label = new Label(this);
        label.setEnabled(false);
        cGroups = new ComboBox(this);
        append(label);
        append(cGroups);
        addMenuCommand(cmdMove);
        setBackCommand(cmdCancel);
        setCommandListener(this);
    }

    /**
     * groups holds ListItemGroup objects. Only groups whose exact protocol value equals the
     * contact's are offered, and the current group is not excluded.
     */
    public void init(
        Vector groups,
        String currentGroup,
        Contact contact)
    {
        this.currentGroup = currentGroup;
        this.contact = contact;
        label.setText(Labels.getMessage(
            LmoveBuddyLabel,
            new String[]{contact.name}));
        cGroups.removeAll();
        for (int i = 0; i < groups.size(); i++) {
            Group g = ((ListItemGroup) groups.elementAt(i)).group;
            if (g.protocol == contact.protocol)
                cGroups.addItem(g.name);
        }
        // Focus goes to the combo box so the user can pick a group at once.
        setFocusedWidget(cGroups);
    }

    public void commandAction(Command cmd) {
        if (cmd.equals(cmdMove)) {
            // The client is told first and the local buddy list updated after, both using the same
            // old and new group names.
            String newGroup = (String) cGroups.getSelectedItem();
            Main.shClient.moveContact(contact.protocol, contact.id, currentGroup, newGroup);
            UI.ref.buddyList.moveContact(contact, currentGroup, newGroup);
            close();
        } else if (cmd.equals(cmdCancel)) {
            close();
        }
    }

    /**
     * Both commands leave through here, back to the main screen.
     */
    public void close() {
        UI.ref.showMainScreen();
    }
}
