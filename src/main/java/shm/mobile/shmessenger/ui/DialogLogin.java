/*
 * A modal login panel that edits one account's username, password and invisible-login flag. show()
 * fills the fields from the account and titles them by protocol family. It then makes the panel
 * modal, so show() must run before any command arrives. On the set command, commandAction writes
 * the values back and enables the account. It also signs in if the client is already connected. On
 * cancel, or when a field is left empty, it discards the account instead. viewPortSizeChanged and
 * setPosition keep the panel sized to its content and pinned to the bottom of the viewport.
 */
package shm.mobile.shmessenger.ui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.CheckBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.PasswordField;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.Theme;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.ShMessengerClient;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Constants;

/**
 * A MIDP dialog window for account credentials.
 */
public class DialogLogin
    extends Panel
    implements
    CommandListener,
    Constants
{
    /**
     * Fallback caption for the account's cb widget when the username is empty.
     */
    private final String  LsrvDefine       = Labels.getLabel("srvDefine");
    private final String  LloginInvisible  = Labels.getLabel("loginInvisible");

    private TextField     tUsername;
    private PasswordField tPassword;
    private CheckBox      cbInvisible;
    /**
     * Set by show(); commandAction writes the edited values back into this same object.
     */
    private Account       account;
    private final Command cmdSet           = new Command(
                                               this,
                                               Labels.getLabel("loginCmdSet"));
    private final Command cmdCancel        = new Command(
                                               this,
                                               Labels.getLabel("shGUICmdCancel"));
    /**
     * True when the account was just created, so cancelling removes it instead of leaving an
     * unconfigured account behind.
     */
    private boolean       isNew;

    public DialogLogin(ScreenServices parent) {
        super(parent, new VerticalLayout());
        init();
    }

    /**
     * The requested y is ignored so the bottom-anchored y computed in viewPortSizeChanged survives
     * layout; x passes through unchanged.
     */
    protected void setPosition(int x, int y) {
        super.setPosition(x, this.y);
    }

    protected void viewPortSizeChanged(
        int vXSize,
        int vYSize)
    {
        super.viewPortSizeChanged(vXSize, vYSize);
        // Height shrinks to the content, and the top is placed so the bottom edge meets the
        // viewport bottom. For example, a 320 px viewport with 120 px of content gives y = 200.
        ySize = contentYSize;
        y = vYSize - ySize;
    }

    public void show(
        Account account,
        boolean isNew)
    {
        this.account = account;
        this.isNew = isNew;

        // Removing before the conditional append means repeated show() calls add the checkbox at
        // most once, always after the password field.
        remove(cbInvisible);
        // invisible login is only offered when the protocol supports it
        if (Main.checkFeature(account.protocol, FEATURE_LOGIN_INVISIBLE))
            append(cbInvisible);

        // The high bits of the protocol value select the family (0x23 >> 4 = 2). A family with no
        // case keeps whatever titles the fields had before.
        switch (account.protocol >> 4) {
            case PROTOCOL_YMSG:
                tUsername.setTitle(Labels.getLabel("loginYmsgId"));
                tPassword.setTitle(Labels.getLabel("loginYmsgPasswd"));
                break;
            case PROTOCOL_MSN:
                tUsername.setTitle(Labels.getLabel("loginMSNId"));
                tPassword.setTitle(Labels.getLabel("loginMSNPasswd"));
                break;
            case PROTOCOL_GTALK:
                tUsername.setTitle(Labels.getLabel("loginGTalkId"));
                tPassword.setTitle(Labels.getLabel("loginGTalkPasswd"));
                break;
            case PROTOCOL_AIM:
                tUsername.setTitle(Labels.getLabel("loginAIMId"));
                tPassword.setTitle(Labels.getLabel("loginAIMPasswd"));
                break;
            case PROTOCOL_ICQ:
                tUsername.setTitle(Labels.getLabel("loginICQId"));
                tPassword.setTitle(Labels.getLabel("loginICQPasswd"));
                break;

            case PROTOCOL_FACEBOOK:
                tUsername.setTitle(Labels.getLabel("loginFacebookId"));
                tPassword.setTitle(Labels.getLabel("loginFacebookPasswd"));
                break;
        }
        tUsername.setText(account.username);
        tPassword.setText(account.password);
        cbInvisible.setSelected(account.loginInvisible);
        // Focus starts on the username so the user can type straight away.
        setFocusedWidget(tUsername);

        screen.setModal(this);
    }

    private void init() {
        setVPadding(5);
        setHPadding(5);

        tUsername = new TextField(this);
        tPassword = new PasswordField(this);
        cbInvisible = new CheckBox(this, LloginInvisible);
        append(tUsername);
        append(tPassword);
        append(cbInvisible);

        addMenuCommand(cmdSet);
        addMenuCommand(cmdCancel);
        setCommandListener(this);
    }

    protected void paintBackground(Graphics g) {
        // Fills only the content height with the modal background.
        Screen.paintSelection(
            g,
            Theme.bgModal,
            x,
            y,
            xSize,
            contentYSize);
    }

    public void paint(
        Graphics g,
        boolean parentRepaint)
    {
        super.paint(g, parentRepaint);
        // The menu bar is painted after the panel so it sits on top and the set and cancel
        // commands stay reachable.
        screen.paintMenuBar(g, parentRepaint);
    }

    public void commandAction(Command cmd) {
        if (cmd == cmdCancel) {
            if (isNew)
                UI.ref.screenServices.removeAccount(account);

            screen.removeModal(this);
        } else {
            account.username = tUsername.getText();
            if (
                (account.protocol >> 4) == PROTOCOL_YMSG
                    && account.username.endsWith("@yahoo.com")) {
                account.username = account.username.substring(
                    0,
                    account.username.indexOf('@'));
            }
            account.password = tPassword.getText();
            // Either field being empty removes the account whether or not it is new, and closes
            // the dialog without enabling it.
            if (
                account.username.length() == 0
                    || account.password.length() == 0) {
                UI.ref.screenServices.removeAccount(account);
                screen.removeModal(this);
                return;
            }
            account.loginInvisible = cbInvisible.isSelected();
            account.cb.setText(account.username.length() > 0
                ? account.username
                : LsrvDefine);
            // The account's cb widget shows the username and is ticked, matching enabled = true
            // below.
            account.cb.setSelected(true);
            account.enabled = true;
            screen.removeModal(this);
            // Sign-in is started here only when the client is in the connected state.
            if (Main.ref.getState() == ShMessengerClient.STATE_IM_CONNECTED)
                Main.ref.signIn();

        }
    }
}
