/*
 * Modal form for creating a buddy-list group on one logged-in account that supports
 * FEATURE_CREATE_GROUP. The account combo holds the Account objects themselves, so commandAction
 * reads the choice directly. On create, the group is added to the local buddy list, the group
 * sizes are refreshed, and then the request is sent through Main.shClient.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.ComboBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;

public class DialogCreateGroup extends Panel implements CommandListener {
    private static final String LcreateGroupTitle = Labels.getLabel("createGroupTitle");
    private static final String LcreateGroupName = Labels.getLabel("createGroupName");
    private static final String LaddBuddyAccount = Labels.getLabel("addBuddyAccount");
    private static final String LcreateGroupCmdCreate = Labels.getLabel("createGroupCmdCreate");
    private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");

    private final Command cmdCreate = new Command(this, LcreateGroupCmdCreate);
    private final Command cmdCancel = new Command(this, LshGUICmdCancel);

    private ComboBox cAccount;
    private TextField tName;

    public DialogCreateGroup(Container parent) {
        super(parent, new VerticalLayout());
        setTitle(LcreateGroupTitle);
        cAccount = new ComboBox(this, LaddBuddyAccount);
        tName = new TextField(this, LcreateGroupName);
        append(cAccount);
        append(tName);
        addMenuCommand(cmdCreate);
        setBackCommand(cmdCancel);
        setCommandListener(this);
    }

    public void show() {
        cAccount.removeAll();
        for (int i = 0; i < Main.accounts.size(); i++) {
            Account account = (Account) Main.accounts.elementAt(i);
            // Logged-out accounts and protocols without group creation are left out; if none
            // remain, only the info message appears.
            if (!account.loggedIn||!Main.checkFeature(account.protocol, Constants.FEATURE_CREATE_GROUP)) continue;
            cAccount.addItem(account);
        }
        if (cAccount.getItemCount()==0) {
            Screen.showInfo(UI.LerrFeatureNotSupported);
            return;
        }
        Widget.screen.setModal(this);
    }

    public void commandAction(Command cmd) {
        Account account = (Account) cAccount.getSelectedItem();
        String gName = tName.getText();
        // For MSN accounts, spaces become underscores, so "My Friends" becomes "My_Friends". This
        // runs before the command is checked, so it also runs on cancel, where the name goes
        // unused.
        if (account.protocol>>4==Constants.PROTOCOL_MSN) gName = gName.replace(' ', '_');
        if (cmd.equals(cmdCreate)) {
            // An empty name creates nothing but still closes the dialog.
            if (gName.length()>0) {
                // The buddy list gets the group and recounts sizes before the create request goes
                // out.
                UI.ref.buddyList.addGroup(account.protocol, gName);
                UI.ref.buddyList.updateGroupSizes();
                Main.shClient.createGroup(account.protocol, gName);
            }
            close();
        } else if (cmd.equals(cmdCancel)) {
            close();
        }
    }

    public void close() {
        Widget.screen.removeModal(this);
    }
}
