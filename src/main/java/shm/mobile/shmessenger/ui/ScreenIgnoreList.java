/*
 * A list screen for one account's ignore list. show() reloads the entries from the account,
 * remembers the current screen for the back command and switches to this one. Add prompts for an
 * id and lists it only when Main.ref.ignore reports success. Remove confirms, then unignores the
 * selected id and drops its row. The remove command is visible only while the list has entries.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.DefaultListItem;
import shm.mobile.shgui.InputDialog;
import shm.mobile.shgui.List;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;

public class ScreenIgnoreList
    extends List
    implements
    CommandListener
{
    /**
     * The screen that was current when show() ran; the back command returns to it.
     */
    private Widget              caller;
    private final static String LignoreListMsgRemove = Labels.getLabel("ignoreListMsgRemove");
    private final static String LignoreListMsgAdd    = Labels.getLabel("ignoreListMsgAdd");

    private final Command       cmdBack              = new Command(
                                                         this,
                                                         Labels.getLabel("shGUICmdBack"));
    private final Command       cmdAdd               = new Command(
                                                         this,
                                                         Labels.getLabel("listCmdAddBuddy"));
    private final Command       cmdRemove            = new Command(
                                                         this,
                                                         Labels.getLabel("srvCmdRemove"));

    private Account             account;

    public ScreenIgnoreList(Screen screen) {
        super(screen);
        setTitle(Labels.getLabel("listCmdGrpIgnoreList"));
        setBackCommand(cmdBack);
        addMenuCommand(cmdAdd);
        addMenuCommand(cmdRemove);
        setCommandListener(this);
    }

    public void commandAction(Command cmd) {
        if (cmd.equals(cmdBack))
            screen.setCurrent(caller);
        else if (cmd == cmdRemove) {
            // The selected row's text doubles as the id sent to unignore.
            int result = Screen.showQuestion(Labels.getMessage(
                LignoreListMsgRemove,
                new String[]{getSelectedItem().toString()}));
            if (result == 0) {
                Main.ref.unignore(account, getSelectedItem().toString());
                removeItem(getSelectedItem(), true);
                // With no rows left, the remove command is hidden and the parent repainted so the
                // menu reflects it.
                if (getItemCount() == 0) {
                    cmdRemove.setVisible(false);
                    parent.repaint();
                }
            }
        } else if (cmd == cmdAdd) {
            String id = new InputDialog().show(LignoreListMsgAdd, "");
            // A null or empty answer from the dialog does nothing.
            if (id != null && id.length() > 0) {
                if (Main.ref.ignore(account, id)) {
                    addItem(new DefaultListItem(id, null));
                    // A count of 1 here means the list was empty before this add, so the hidden
                    // remove command comes back.
                    if (getItemCount() == 1) {
                        cmdRemove.setVisible(true);
                        parent.repaint();
                    }
                }
            }
        }
    }

    public void show(Account account) {
        this.account = account;
        // Captured before setCurrent(this), otherwise back would return to this screen.
        caller = screen.getCurrent();
        // Rows are rebuilt from account.ignoreList each time, so edits made elsewhere appear on
        // the next show.
        removeAll();
        int count = account.ignoreList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++)
                addItem(new DefaultListItem((String) account.ignoreList
                    .elementAt(i), null));
            cmdRemove.setVisible(true);
        } else {
            cmdRemove.setVisible(false);
        }
        screen.setCurrent(this);
    }
}
