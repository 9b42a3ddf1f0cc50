/*
 * Menu command labelled with an account's username, carrying that account and a parent command for
 * whoever handles the action.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.Command;
import shm.mobile.shgui.Widget;
import shm.mobile.shmessenger.core.Account;

public class CommandAccount extends Command {
    Account account;
    Command parent;
    
    public CommandAccount(Widget widget, Account account, Command parent) {
        super(widget, account.username);
        this.account = account;
        this.parent = parent;
    }
}
