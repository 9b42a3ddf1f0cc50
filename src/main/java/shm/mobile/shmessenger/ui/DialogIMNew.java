/*
 * Modal form for opening a conversation with any id on a logged-in account that supports
 * FEATURE_NEW_IM. show clears the id and lists the matching accounts by protocol name and
 * username. commandAction recovers the chosen Account by repeating that same filter over
 * Main.accounts, then asks Main to open the conversation.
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

public class DialogIMNew extends Panel implements CommandListener {
    private TextField tfUsername;
    private ComboBox cAccount;

    private final Command cmdOpen = new Command(this, Labels.getLabel("newIMCmdOpen"));
    private final Command cmdCancel = new Command(this, Labels.getLabel("shGUICmdCancel"));

    public DialogIMNew(Container parent) {
        super(parent, new VerticalLayout());
        setTitle(Labels.getLabel("newIMTitle"));
        tfUsername = new TextField(this, Labels.getLabel("addBuddyId"));
        cAccount = new ComboBox(this, Labels.getLabel("addBuddyAccount"));
        append(tfUsername);
        append(cAccount);
        addMenuCommand(cmdOpen);
        addMenuCommand(cmdCancel);
        setBackCommand(cmdCancel);
        setCommandListener(this);
    }

    public void show() {
        // The id field is cleared on every show, so an earlier entry never carries over.
        tfUsername.setText("");
        cAccount.removeAll();
        for (int i = 0; i < Main.accounts.size(); i++) {
            Account account = (Account) Main.accounts.elementAt(i);
            if (!account.loggedIn||!Main.checkFeature(account.protocol, Constants.FEATURE_NEW_IM)) continue;
            // Each entry is the protocol name followed by the username in parentheses; the name is
            // found by shifting protocol right by 4.
            cAccount.addItem(new StringBuffer(Constants.PROTOCOL_NAMES[account.protocol >> 4])
                .append(" (").append(account.username).append(")").toString());
        }
        // If no account qualifies, only the info message is shown and the dialog is not made
        // modal.
        if (cAccount.getItemCount()==0) {
            Screen.showInfo(UI.LerrFeatureNotSupported);
            return;
        }
        setFocusedWidget(tfUsername);
        Widget.screen.setModal(this);
    }

    public void commandAction(Command cmd) {
        if (cmd == cmdOpen) {
            Account acc=null;
            int sel=cAccount.getSelectedIndex();
            // map the combo index back to the account, skipping accounts that were not listed
            for (int accIndex=0,i=0;i<=sel;i++) {
                acc=(Account)Main.accounts.elementAt(accIndex++);
                // A skipped account undoes the step, so i counts only listed accounts. For
                // example, selection 0 with accounts [logged-out A, B] ends on B.
                if (!acc.loggedIn||!Main.checkFeature(acc.protocol, Constants.FEATURE_NEW_IM)) i--;
            }
            String username=tfUsername.getText();
            // Nothing opens for an inactive protocol or an empty id, but the dialog closes either
            // way.
            if (Main.ref.checkProtocolActive(acc.protocol) && username.length()!=0) {
                Main.ref.openConversation(acc.protocol, tfUsername.getText());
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
