/*
 * A search screen with a contact list above a keyword field. Each text change filters the list,
 * case-insensitively, by substring of name or id. It can also limit rows to one protocol. Keys
 * typed while the list has focus are redirected to the field. show() sets the protocol filter and
 * the selection listener, then makes the screen current. Choosing a row hands its Contact to that
 * listener.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.InputMethodKeyboard;
import shm.mobile.shgui.Keys;
import shm.mobile.shgui.List;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.KeyListener;
import shm.mobile.shgui.event.ListActionListener;
import shm.mobile.shgui.event.TextFieldListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Contact;

public class ScreenContactSearch
    extends Panel
    implements
    TextFieldListener,
    KeyListener,
    ListActionListener,
    CommandListener
{
    private static final String    LsearchContactsTitle = Labels.getLabel("searchContactsTitle");

    private List                   lContacts;
    private TextField              tKeywords;
    private final Command          cmdClose             = new Command(
                                                            this,
                                                            Labels.getLabel("shGUICmdClose"));
    private final Command          cmdClear             = new Command(
                                                            this,
                                                            Labels.getLabel("shGUICmdClear"));
    /**
     * Exact protocol value to keep; -1 disables protocol filtering. This compares the whole value,
     * not just the family bits.
     */
    private int                    protocol;
    /**
     * Set by show(). actionPerformed calls it, so show() must run before a row can be chosen.
     */
    private ContactSearchListener  listener;

    public ScreenContactSearch(Container parent) {
        super(parent, new VerticalLayout(0));
        setTitle(LsearchContactsTitle);
        setRollover(true);
        setVPadding(0);
        setScrollBarsVisible(false, false);
        lContacts = new List(this);
        lContacts.setRollover(false);
        lContacts.setKeyListener(this);
        lContacts.setActionListener(this);
        lContacts.setRollover(true);
        tKeywords = new TextField(this);
        append(lContacts);
        append(tKeywords);
        tKeywords.setListener(this);
        setFocusedWidget(tKeywords);

        addMenuCommand(cmdClose);
        setCommandListener(this);
    }

    protected void pack() {
        // The list gets all the height the keyword field does not use, keeping the field at the
        // bottom.
        lContacts.setSize(-1, ySize - tKeywords.getYSize());
    }

    public void addContactItem(Contact contact) {
        lContacts.addItem(new ListItemContact(contact));
    }

    /**
     * Stops after the first row whose contact is eq to the argument, so at most one row goes.
     */
    public void removeContactItem(Contact contact) {
        for (int i = 0; i < lContacts.getItemCount(); i++) {
            ListItemContact liContact = (ListItemContact) lContacts.getItem(i);
            if (liContact.contact.eq(contact)) {
                lContacts.removeItem(liContact, true);
                break;
            }
        }
    }

    public void removeContacts(int protocol) {
        ListItemContact c = null;
        // Walking backwards keeps the indices still to be visited valid after each removal.
        // Removals pass false, and a single repaint follows the loop.
        for (int i = lContacts.getItemCount() - 1; i >= 0; i--) {
            c = (ListItemContact) lContacts.getItem(i);
            if (c.contact.protocol == protocol) {
                lContacts.removeItem(c, false);
            }
        }
        repaint();
    }

    public void removeAllContacts() {
        lContacts.removeAll();
    }

    public boolean keyPressed(
        Object component,
        int keyCode)
    {
        // typing in the list moves the input to the keyword field
        if (keyCode >= 48 && keyCode <= 122) {
            setFocusedWidget(tKeywords);
            InputMethodKeyboard.keyPressed(keyCode);
            return true;
        }
        // Editing keys only move focus to the field without forwarding the key; returning true
        // consumes them.
        if (keyCode == Keys.BACKSPACE || keyCode == Keys.CLEAR || keyCode == Keys.DELETE || keyCode == Keys.SK_RIGHT) {
            setFocusedWidget(tKeywords);
            return true;
        }
        return false;
    }

    public boolean keyReleased(
        Object component,
        int keyCode)
    {
        return false;
    }

    public boolean keyRepeated(
        Object component,
        int keyCode)
    {
        // The same redirection for held keys, so auto-repeat also lands in the field.
        if (keyCode >= 48 && keyCode <= 122) {
            setFocusedWidget(tKeywords);
            InputMethodKeyboard.keyRepeated(keyCode);
            return true;
        }
        if (keyCode == Keys.BACKSPACE || keyCode == Keys.CLEAR || keyCode == Keys.DELETE || keyCode == Keys.SK_RIGHT) {
            setFocusedWidget(tKeywords);
            return true;
        }
        return false;
    }

    public void textChanged(
        TextField tf,
        String text)
    {
        // An empty search drops the clear command. Non-empty text installs cmdClear on the list
        // when the panel has no back command.
        if (text.length() == 0)
            lContacts.setBackCommand(null);
        else if (getBackCommand() == null) {
            lContacts.setBackCommand(cmdClear);
        }
        // Lowercasing once makes matching case-insensitive. An empty string matches every name,
        // because indexOf("") is 0, so clearing shows every row of the allowed protocol.
        text = text.toLowerCase();
        boolean resultsFound = false;
        ListItemContact liContact;
        for (int i = 0; i < lContacts.getItemCount(); i++) {
            liContact = (ListItemContact) lContacts.getItem(i);
            // A row is hidden if its protocol differs from the filter, or if neither its name nor
            // its id contains the text. For example, "jo" keeps a contact named "John".
            if ((protocol != -1 && liContact.contact.protocol != protocol)
                || (liContact.contact.name.toLowerCase().indexOf(text) == -1 && liContact.contact.id
                    .toLowerCase()
                    .indexOf(text) == -1)) {
                lContacts.hideItem(liContact);
            } else {
                lContacts.showItem(liContact);
                resultsFound = true;
            }
        }
        // With hits, the selection moves to position 0. With none, only a repaint is needed to
        // show the emptied list.
        if (resultsFound)
            lContacts.select(0);
        else
            lContacts.repaint();
    }

    public void actionPerformed(int index) {
        // The contact comes from the list's current selection, not from the index argument.
        listener.contactSelected(((ListItemContact) lContacts.getSelectedItem()).contact);
    }

    public void commandAction(Command cmd) {
        if (cmd == cmdClose)
            Main.ui.showMainScreen();
        else if (cmd == cmdClear)
            tKeywords.setText("");
    }

    public void show(
        int protocol,
        ContactSearchListener listener)
    {
        this.protocol = protocol;
        this.listener = listener;

        // Stale keywords from the last search are cleared and focus returns to the field before
        // the screen is shown.
        tKeywords.setText("");
        setFocusedWidget(tKeywords);
        Widget.screen.setCurrent(this);
    }
}
