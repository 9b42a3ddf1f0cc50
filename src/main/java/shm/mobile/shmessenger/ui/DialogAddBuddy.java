/*
 * Modal form for adding a contact to a logged-in account. show lists only accounts that are logged
 * in and support FEATURE_ADD_CONTACT, stores each listed account's protocol at its combo index,
 * and fills the group combo with that protocol's groups; changing the account refills the groups.
 * commandAction finds the chosen Account by repeating the same filter over Main.accounts, so the
 * two filters must stay identical.
 */
package shm.mobile.shmessenger.ui;

import java.util.Vector;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.ComboBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.ComboBoxActionListener;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Contact;

public class DialogAddBuddy extends Panel implements CommandListener, ComboBoxActionListener {
    private static final String LaddBuddyTitle = Labels.getLabel("addBuddyTitle");
    private static final String LaddBuddyAlreadyExists = Labels.getLabel("addBuddyAlreadyExists");
    private static final String LaddBuddyId = Labels.getLabel("addBuddyId");
    private static final String LaddBuddyAccount = Labels.getLabel("addBuddyAccount");
    private static final String LaddBuddyGroup = Labels.getLabel("addBuddyGroup");
    private static final String LaddBuddyCmdAdd = Labels.getLabel("addBuddyCmdAdd");
    private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");

    private final Command cmdAdd = new Command(this, LaddBuddyCmdAdd);
    private final Command cmdCancel = new Command(this, LshGUICmdCancel);

    private TextField tfUsername;
    private ComboBox comboGroups;
    private ComboBox comboAccount;
    /**
     * Protocol of each listed account, indexed by position in the account combo. It is sized to
     * all accounts because only some of them are listed.
     */
    private int protocols[];
    /**
     * Buddy-list group items passed to show, reused by loadGroups whenever the account changes.
     */
    private Vector groups;

    public DialogAddBuddy(Container parent) {
        super(parent, new VerticalLayout());
        setTitle(LaddBuddyTitle);
        tfUsername = new TextField(this, LaddBuddyId);
        comboAccount = new ComboBox(this, LaddBuddyAccount);
        comboAccount.setActionListener(this);
        comboGroups = new ComboBox(this, LaddBuddyGroup);
        append(tfUsername);
        append(comboAccount);
        append(comboGroups);
        addMenuCommand(cmdAdd);
        setBackCommand(cmdCancel);
        setCommandListener(this);
    }

    /**
     * Replaces the group choices with the names of groups whose protocol equals the given one,
     * keeping buddy-list order.
     */
    private void loadGroups(int protocol) {
        comboGroups.removeAll();
        for (int i = 0; i < groups.size(); i++) {
            ListItemGroup g = (ListItemGroup) groups.elementAt(i);
            if (g.group.protocol == protocol) comboGroups.addItem(g.group.name);
        }
    }


    /**
     * id prefills the contact field and protocol preselects the matching account. When no account
     * can be listed, the info message is shown and the dialog never becomes modal.
     */
    public void show(Vector groups, String id, int protocol) {
        protocols = new int[Main.accounts.size()];
        this.groups = groups;
        tfUsername.setText(id);
        comboAccount.removeAll();
        for (int i = 0; i < Main.accounts.size(); i++) {
            Account account = (Account) Main.accounts.elementAt(i);
            if (!account.loggedIn||!Main.checkFeature(account.protocol, Constants.FEATURE_ADD_CONTACT)) continue;
            comboAccount.addItem(new StringBuffer(Constants.PROTOCOL_NAMES[account.protocol >> 4])
                .append(" (").append(account.username).append(")").toString());
            // getItemCount()-1 is the index just added, so protocols stays aligned with the combo.
            protocols[comboAccount.getItemCount()-1] = account.protocol;
            // If several listed accounts share the protocol, the last one stays selected.
            if (protocol==account.protocol) {
                comboAccount.setSelectedIndex(comboAccount.getItemCount()-1);
            }
        }
        if (comboAccount.getItemCount()==0) {
            Screen.showInfo(UI.LerrFeatureNotSupported);
            return;
        }
        loadGroups(protocols[comboAccount.getSelectedIndex()]);
        setFocusedWidget(tfUsername);
        Widget.screen.setModal(this);
    }

    public void itemSelected(int index) {
        loadGroups(protocols[comboAccount.getSelectedIndex()]);
    }
   
    public void commandAction(Command cmd) {
        if (cmd == cmdAdd) {
            Account acc=null;
            int sel=comboAccount.getSelectedIndex();
            // map the combo index back to the account, skipping accounts that were not listed
            for (int accIndex=0,i=0;i<=sel;i++) {
                acc=(Account)Main.accounts.elementAt(accIndex++);
                // Each skipped account undoes the loop step, so i counts only listed accounts. For
                // example, with accounts [logged-out A, B, C] and sel 1, the loop reads A, B and C
                // and ends with acc = C, the second listed account.
                if (!acc.loggedIn||!Main.checkFeature(acc.protocol, Constants.FEATURE_ADD_CONTACT)) i--;
            }
            String id=tfUsername.getText();
            // With an inactive protocol or an empty id nothing is sent, but the dialog still
            // closes.
            if (Main.ref.checkProtocolActive(acc.protocol) && id.length()!=0) {

            // On a duplicate the method returns before close, which leaves the dialog open for
            // another id.
            if (UI.ref.buddyList.getContactItem(new Contact(acc.protocol,id))!=null) {
                Screen.showError(LaddBuddyAlreadyExists);
                return;
            }
                // An account with no groups has nothing selected; the request then names no group.
                Main.shClient.sendAddRequest(acc.protocol, tfUsername.getText(),
                    comboGroups.getSelectedItem() == null ? "" : comboGroups.getSelectedItem().toString());
            }
            close();
        } else if (cmd == cmdCancel) {
            close();
        }
    }

    public void close() {
        Widget.screen.removeModal(this);
    }
}
