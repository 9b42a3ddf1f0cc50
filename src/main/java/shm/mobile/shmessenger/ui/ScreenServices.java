/*
 * Builds the accounts-and-sign-in screen. The proxy user and password fields are filled from
 * Main.settings, and each Account in Main.accounts gets a check box under a header label. The menu
 * commands here sign in, add or remove accounts, and disconnect. The screen shares Main.accounts
 * with the core, so the list and the panel must be changed together: addAccount and removeAccount
 * keep each account's cb widget in step with the vector. The connected and disconnected callbacks
 * relabel the first menu command so it either signs in or shows the buddy list.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.CheckBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.Label;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.PasswordField;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.event.CheckBoxListener;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;

public class ScreenServices extends Panel implements CommandListener, CheckBoxListener, Constants {

    private final String Lconnect = Labels.getLabel("srvCmdConnect");
    private final String LshowBuddyList = Labels.getLabel("srvCmdShowBuddylist");
    private final String LstrNoAccounts = Labels.getLabel("srvNoAccounts");
    private final String LstrAccounts = Labels.getLabel("srvAccounts");
    private final String LsrvErrMaxNAccounts = Labels.getLabel("srvErrMaxNAccounts");
    private final String LsrvErrNoAccount = Labels.getLabel("srvErrNoAccount");
    private final String LsrvErrNoPassword = Labels.getLabel("srvErrNoPassword");
    private final String LsrvDefine = Labels.getLabel("srvDefine");
    private final Command cmdConnectOrShowList = new Command(this, Lconnect);
    private final Command cmdAddAccount = new Command(this, Labels.getLabel("srvCmdAddAccount"));
    private final Command cmdAddAccountYmsg = new Command(this, PROTOCOL_NAMES[PROTOCOL_YMSG]);
    private final Command cmdAddAccountMSN = new Command(this, PROTOCOL_NAMES[PROTOCOL_MSN]);
    private final Command cmdAddAccountGTalk = new Command(this, PROTOCOL_NAMES[PROTOCOL_GTALK]);
    private final Command cmdAddAccountAIM = new Command(this, PROTOCOL_NAMES[PROTOCOL_AIM]);
    private final Command cmdAddAccountICQ = new Command(this, PROTOCOL_NAMES[PROTOCOL_ICQ]);
    private final Command cmdAddAccountFacebook = new Command(this, PROTOCOL_NAMES[PROTOCOL_FACEBOOK]);
    private final Command cmdDisconnect = new Command(this, Labels.getLabel("srvCmdDisconnect"));
    private TextField tProxyUsername;
    private PasswordField tProxyPassword;
    /**
     * Disabled label that heads the account list; its text switches between the no-accounts and
     * accounts labels as the list empties and fills.
     */
    private Label lAccounts;
    private DialogLogin loginDialog;

    public ScreenServices(Container parent) {
        super(parent, new VerticalLayout());
        init();
    }

    /**
     * Only creates and wires the widget; it does not add the account to Main.accounts. The size
     * check therefore sees the count from before the caller appends, so adding the first account
     * replaces the no-accounts header.
     */
    private void addAccount(Account account) {
        if (Main.accounts.size() == 0) {
            lAccounts.setText(LstrAccounts);
        }
        // An account with an empty username is shown with the srvDefine label instead.
        account.cb = new CheckBox(this, account.username.length() > 0 ? account.username : LsrvDefine);
        account.cb.setSelected(account.enabled);
        // The high nibble of protocol selects the icon row, e.g. protocol 0x12 >> 4 = 1.
        account.cb.setImage(UI.PROTOCOL_ICONS[account.protocol >> 4][0]);
        // The back command of each check box targets that box, which is how commandAction later
        // finds the account to remove.
        account.cb.setBackCommand(new Command(account.cb, Labels.getLabel("srvCmdRemove")));
        account.cb.setListener(this);
        account.cb.setCommandListener(this);
        append(account.cb);
    }

    /**
     * Drops the account from both Main.accounts and the panel, restoring the no-accounts header
     * when the last one goes.
     */
    void removeAccount(Account account) {
        Main.accounts.removeElement(account);
        remove(account.cb);
        if (Main.accounts.size() == 0) {
            lAccounts.setText(LstrNoAccounts);
        }
    }

    /**
     * Fields are appended in order (proxy user, password, header) before the account boxes, so the
     * boxes always follow the header.
     */
    private void init() {
        setTitle(Labels.getLabel("srvTitle"));
        loginDialog = new DialogLogin(this);
        tProxyUsername = new TextField(this, Labels.getLabel("srvUser"));
        tProxyPassword = new PasswordField(this, Labels.getLabel("srvPass"));
        lAccounts = new Label(this);
        lAccounts.setEnabled(false);
        Object tmp = Main.settings.get("proxyUsername");
        if (tmp != null) {
            tProxyUsername.setText(tmp.toString());
        }
        tmp = Main.settings.get("proxyPassword");
        if (tmp != null) {
            tProxyPassword.setText(tmp.toString());
        }

        append(tProxyUsername);
        append(tProxyPassword);
        append(lAccounts);
        if (Main.accounts.size() != 0) {
            lAccounts.setText(LstrAccounts);
            for (int i = 0; i < Main.accounts.size(); i++) {
                Account account = (Account) Main.accounts.elementAt(i);
                addAccount(account);
            }
        } else {
            lAccounts.setText(LstrNoAccounts);
        }
        cmdAddAccount.addSubCommand(cmdAddAccountYmsg);
        cmdAddAccount.addSubCommand(cmdAddAccountMSN);
        cmdAddAccount.addSubCommand(cmdAddAccountGTalk);
        cmdAddAccount.addSubCommand(cmdAddAccountFacebook);
        // Hidden until connected() shows it.
        cmdDisconnect.setVisible(false);        
        setBackCommand(UI.cmdExit);
        addMenuCommand(cmdConnectOrShowList);
        addMenuCommand(cmdAddAccount);
        addMenuCommand(UI.cmdSettings);
        addMenuCommand(cmdDisconnect);
        addMenuCommand(UI.cmdExit);
        setCommandListener(this);
    }

    /**
     * Finds the account whose box fired by scanning Main.accounts from the start. The box must
     * belong to a listed account. An unselected box opens the login dialog for that account; a
     * selected box either logs a signed-in account out or clears its enabled flag.
     */
    public boolean stateChanged(CheckBox cb, boolean checked) {
        int i = 0;
        Account account;

        while (true) {
            account = (Account) Main.accounts.elementAt(i++);
            if (account.cb == cb) {
                break;
            }
        }
        if (!account.cb.isSelected()) {
            loginDialog.show(account, false);
            return false;
        }
        if (account.loggedIn) {
            Main.ref.logOut(account);
            UI.ref.loggedOut(account);
            return false;
        } else {
            account.enabled = false;
            return true;
        }
    }

    /**
     * Builds the info text from a seed character and a table of character offsets, then shows it
     * as an info message.
     */
    private void showVersion() {
        StringBuffer text = new StringBuffer("s");
        int[] deltas = new int[]{
            -11, -27, 24, 14, 0, -14, 9, -7, -2, 13, -82, 86, -67, -5, 4, -40, 57, 44,
            1, 9, -7, -9, -2, 1, 12, -76, 59, -58, -9, 18, -2, 0, 5, -8, 5, -2, 1, -1,
            -16, 35, 41, -11, 20, -17, 5, 12, -72, 22, 47, -9, 10, 1, -11, -8, 13, -78,
            45, 20, 19, -15, 4, -59, -36, 55, 43, 0, -76, 82, -9, -2, 1, 12, -1, -83,
            82, -13, 14, -14, 13, 4, -17, -1, -54
        };
        // Each character is the previous one shifted by the next delta.
        for (int i = 0; i < deltas.length; i++) {
            text.append((char) (text.charAt(text.length() - 1) + deltas[i]));
        }
        Screen.showInfo(text.toString());
    }

    /**
     * Menu and back commands all land here. The first command signs in while disconnected and
     * shows the buddy list once connected. The other commands disconnect, add an account per
     * protocol, or remove the account whose check box is the command's target.
     */
    public void commandAction(Command cmd) {
        if (cmd.equals(cmdConnectOrShowList)) {
            //Connecting or sign in
            if (!Main.ref.isConnected()) {
                try {
                    String proxyUsername = tProxyUsername.getText();
                    String proxyPassword = tProxyPassword.getText();
                    if (proxyUsername.equals("version")) {
                        showVersion();
                        return;
                    }
                    // Sign-in needs both proxy fields non-empty; otherwise it shows an error and
                    // stops.
                    if (proxyUsername.length() == 0) {
                        Screen.showError(LsrvErrNoAccount);
                        return;
                    }
                    if (proxyPassword.length() == 0) {
                        Screen.showError(LsrvErrNoPassword);
                        return;
                    }
                    Main.ref.signIn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            UI.ref.showBuddylist();
            UI.ref.showMainScreen();
        } else {
            if (cmd.equals(cmdDisconnect)) {
                Main.ref.disconnect();
                return;
            }
            // Add account.
            if (cmd == cmdAddAccountYmsg
                    | cmd == cmdAddAccountGTalk
                    | cmd == cmdAddAccountMSN
                    | cmd == cmdAddAccountAIM
                    | cmd == cmdAddAccountICQ
                    | cmd == cmdAddAccountFacebook) {
                // Check maximum number of accounts.             
                if (Main.accounts.size() >= 16) {
                    Screen.showError(LsrvErrMaxNAccounts);
                    return;
                }
                Account account = new Account();
                int slot = 0;
                // The low nibble is a slot number, the lowest one no account uses (at most 16
                // accounts, so it fits). For example, slots 0, 1 and 3 in use give slot 2.
                for (int i = 0; i < Main.accounts.size(); i++) {
                    if ((((Account) Main.accounts.elementAt(i)).protocol & 0x0F) == slot) {
                        slot++;
                        i = -1;
                    }
                }
                // The high nibble encodes the protocol: 0 Ymsg, 1 MSN, 2 GTalk, 3 AIM, 4 ICQ, 5
                // Facebook.
                if (cmd == cmdAddAccountYmsg) {
                    account.protocol = slot;
                } else if (cmd == cmdAddAccountGTalk) {
                    account.protocol = slot | 0x20;
                } else if (cmd == cmdAddAccountMSN) {
                    account.protocol = slot | 0x10;
                } else if (cmd == cmdAddAccountAIM) {
                    account.protocol = slot | 0x30;
                } else if (cmd == cmdAddAccountICQ) {
                    account.protocol = slot | 0x40;
                } else if (cmd == cmdAddAccountFacebook) {
                    account.protocol = slot | 0x50;
                }
                // Must run before addElement so the header switches on the first account.
                addAccount(account);
                Main.accounts.addElement(account);
                setFocusedWidget(account.cb);
                loginDialog.show(account, true);
            } else {  // Remove account.                
                // Any answer other than 0 cancels the removal.
                if (Screen.showQuestion(Labels.getLabel("srvConfirmRemove")) != 0) {
                    return;
                }
                CheckBox cb = (CheckBox) cmd.getTarget();
                int i = 0;
                while (true) {
                    Account account = (Account) Main.accounts.elementAt(i++);
                    if (account.cb != cb) {
                        continue;
                    }
                    {
                        // The UI is told first, then the core logs the account out, and only then
                        // is the account dropped from the list.
                        if (Main.shClient != null && account.loggedIn) {
                            UI.ref.loggedOut(account);
                            Main.ref.logOut(account);
                        }
                        removeAccount(account);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Resyncs the box with the account's enabled flag after a logout.
     */
    public void loggedOut(Account account) {
        account.cb.setSelected(account.enabled);
    }

    void disconnected() {
        cmdConnectOrShowList.setText(Lconnect);
        cmdDisconnect.setVisible(false);
    }

    void connected() {
        cmdConnectOrShowList.setText(LshowBuddyList);
        cmdDisconnect.setVisible(true);
    }

    /**
     * These read the fields on each call, so they return what is typed now, not the values loaded
     * from settings.
     */
    public String getUsername() {
        return tProxyUsername.getText();
    }

    public String getPassword() {
        return tProxyPassword.getText();
    }
}
