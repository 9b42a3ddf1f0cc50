/*
 * Provides a chat tab for either one contact or one conference, stacking a status bar (contact
 * only), a scrolling panel of message balloons and a text field. Menu commands arrive in
 * commandAction and Enter or Select in keyPressed; both pass text to sendMessage, which echoes it
 * through addMessage before handing it to Main.shClient. addMessage groups consecutive lines into
 * balloons, turns smiley codes into images and keeps the last three lines per contact in
 * Main.ref.history, which the constructor replays as recent history. Smiley codes are read once
 * per class from a resource pack, while the images are decoded lazily and shared by all windows.
 */
package shm.mobile.shmessenger.ui;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Balloon;
import shm.mobile.shgui.Camera;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.InputMethodKeyboard;
import shm.mobile.shgui.Keys;
import shm.mobile.shgui.Label;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.StatusBar;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.Theme;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.KeyListener;
import shm.mobile.shgui.event.ListActionListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Conference;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Contact;
import shm.mobile.utils.ImageBundle;

/**
 * Represents IMWindow Screen.
 */
public class ScreenIMWindow extends Panel implements CommandListener, KeyListener, Constants, ContactSearchListener, ListActionListener {
    private static final String LimCaptureAndSend = Labels.getLabel("imCaptureAndSend");
    private static final String LerrOfflineMessage = Labels.getLabel("errOfflineMessage");
    private static final String LimConfJoined = Labels.getLabel("imConfJoined");
    private static final String LimConfLeft = Labels.getLabel("imConfLeft");
    private static final String LimMsgIgnore = Labels.getLabel("imMsgIgnore");
    private static final String LimMsgInvited = Labels.getLabel("imMsgInvited");
    private static final String LshGUICmdNativeInput = Labels.getLabel("shGUICmdNativeInput");
    private static final String LimRecentHistory = Labels.getLabel("imRecentHistory");
    /**
     * Header value from smileys.pak: the number of bytes that follow the four-byte header before
     * ImageBundle can read image data.
     */
    private static int smileyMapSize;
    /**
     * Decoded smiley images, filled in lazily by checkSmileys and indexed by the values in
     * smileyIndex.
     */
    private static Image[] smileys;
    /**
     * Parallel to smileyIndex: smileyStrings[i] is a text code and smileyIndex[i] the image slot
     * it shows; if two codes share a slot, insertSmiley uses the first.
     */
    private static String[] smileyStrings;
    private static int[] smileyIndex;
    /**
     * Used only to obtain a Class for getResourceAsStream.
     */
    private static Object resourceOwner;
    /**
     * One Calendar shared by all windows; addMessage uses it to split explicit timestamps into
     * fields.
     */
    private static Calendar cal;

    /**
     * Large buddy icon painted by MessagePanel while showAvatar is set; null until
     * setLargeBuddyAvatar supplies one.
     */
    public Image buddyIcon = null;
    private final Panel pMessages;
    final TextField tMsg;
    private final StatusBar statusBar;
    private final Command cmdCloseWindow;
    private final Command cmdSendMessage;
    private final Command cmdInsertSmiley;
    private final Command cmdSendBuzz;
    private final Command cmdGrpAvatar;
    private final Command cmdAvatarShow;
    private final Command cmdAvatarHide;
    private final Command cmdGrpTransfers;
    private final Command cmdSendImage;
    private final Command cmdSendFile;
    private final Command cmdIgnore;
    private final Command cmdInvite;
    private final Command cmdLeaveConference;
    private final Command cmdShowParticipants;
    private final Command cmdHideParticipants;
    private final Command cmdNativeInput;

    /** Buddy. */
    Contact contact;

    /** Conference. */
    private Conference conference;

    /** Account. */
    private Account account;

    /**
     * State of the most recent balloon, compared by addMessage to decide whether a new message
     * continues it; lastDir starts at -1 so it matches no real direction.
     */
    private Balloon lastBalloon;
    private String lastTimestamp = "";
    private String lastFrom = "";
    int lastDir = -1;
    boolean showAvatar;

    /**
     * Created only for conference windows, the same windows whose menu gets the participant
     * commands.
     */
    private FloatingList lsParticipants;

    /**
     * Key listener installed on the input-method symbol selector only while a window is visible;
     * see setVisible.
     */
    private static KeyListener selListener;

    /**
     * One selector shared by all windows; setActive points it at whichever window became active.
     */
    static SmileySelector smileySelector;

    static {
        // Runs once per class: the shared selector and listener are built, then initSmileys loads
        // the code table.
        resourceOwner = new Object();
        cal = Calendar.getInstance();
        smileySelector = new SmileySelector(Widget.screen);
        selListener = new SymbolSelectorListener();

        initSmileys();
    }

    /**
     * Expects a contact or a conference; menu commands are added in display order, and feature
     * checks on account.protocol decide which optional ones appear, so account must be non-null
     * when a contact is given.
     */
    public ScreenIMWindow(Container parent, Contact contact, Conference conference, Account account) {
        super(parent, new VerticalLayout(0));

        pMessages = new MessagePanel(this, this, new VerticalLayout());

        tMsg = new TextField(this, null, true, false);

        statusBar = new StatusBar(this);
        cmdCloseWindow = new Command(this, Labels.getLabel("shGUICmdClose"));
        cmdSendMessage = new Command(this, Labels.getLabel("imCmdSend"));
        cmdInsertSmiley = new Command(this, Labels.getLabel("imCmdInsertSmiley"));
        cmdSendBuzz = new Command(this, Labels.getLabel("imCmdBuzz"));
        cmdGrpAvatar = new Command(this, Labels.getLabel("imCmdGrpAvatar"));
        cmdAvatarShow = new Command(this, Labels.getLabel("imCmdAvatarShow"));
        cmdAvatarHide = new Command(this, Labels.getLabel("imCmdAvatarHide"));
        cmdGrpTransfers = new Command(this, Labels.getLabel("imCmdGrpTransfers"));
        cmdSendImage = new Command(this, Labels.getLabel("imCmdSendImage"));
        cmdSendFile = new Command(this, Labels.getLabel("imCmdSendFile"));
        cmdIgnore = new Command(this, Labels.getLabel("listCmdIgnoreBuddy"));
        cmdInvite = new Command(this, Labels.getLabel("imCmdConfInvite"));
        cmdLeaveConference = new Command(this, Labels.getLabel("imCmdConfLeave"));
        cmdShowParticipants = new Command(this, Labels.getLabel("imCmdShowParticipants"));
        cmdHideParticipants = new Command(this, Labels.getLabel("imCmdHideParticipants"));
        cmdNativeInput = new Command(this, LshGUICmdNativeInput);

        this.contact = contact;
        this.conference = conference;
        this.account = account;

        setVPadding(0);
        setHPadding(0);
        setScrollBarsVisible(false, false);
        tMsg.setKeyListener(this);

        addMenuCommand(cmdSendMessage);

        if (contact != null) {
            if (Main.checkFeature(account.protocol, FEATURE_BUZZ)) {
                addMenuCommand(cmdSendBuzz);
            }
            addMenuCommand(cmdNativeInput);
            if (Main.checkFeature(account.protocol, FEATURE_BUDDY_ICONS)) {
                addMenuCommand(cmdGrpAvatar);
                cmdGrpAvatar.addSubCommand(cmdAvatarShow);
                cmdGrpAvatar.addSubCommand(cmdAvatarHide);
            }
            // The camera and file sub-commands are attached first; the transfers group itself is
            // added to the menu only when at least one of them exists.
            if (Main.CAMERA) {
                cmdGrpTransfers.addSubCommand(cmdSendImage);
            }
            if (Main.JSR75) {
                cmdGrpTransfers.addSubCommand(cmdSendFile);
            }
            if (Main.JSR75 || Main.CAMERA) {
                addMenuCommand(cmdGrpTransfers);
            }
        }

        // Ignore is offered only for senders that are not in the contact list.
        if ((contact != null) && contact.notInList) {
            addMenuCommand(cmdIgnore);
        }

        if (conference != null) {
            lsParticipants = new FloatingList();
            lsParticipants.setBackCommand(cmdHideParticipants);
            lsParticipants.setCommandListener(this);
            lsParticipants.setActionListener(this);
            // Seeds the participant list from the conference's current members; later joins and
            // leaves are applied by addConferencePresence.
            Enumeration en = conference.participants.elements();
            while (en.hasMoreElements()) {
                lsParticipants.addItem(new ListItemContact((Contact) en.nextElement()));
            }

            addMenuCommand(cmdShowParticipants);
            addMenuCommand(cmdInvite);
            addMenuCommand(cmdLeaveConference);
        }

        addMenuCommand(cmdInsertSmiley);
        addMenuCommand(cmdCloseWindow);

        if (contact != null) {
            append(statusBar);

            // The history key is the protocol, a NUL character and the contact id, the same key
            // addMessage writes.
            String[] history = (String[]) Main.ref.history.get(contact.protocol + "\0" + contact.id);
            // Replays stored lines oldest first, with a newline only between entries that exist:
            // if history[1] and history[0] are set and history[2] is null, the text is history[1],
            // a newline, then history[0].
            if ((history != null) && Main.settings.get("recentHistory").equals("true")) {
                Balloon bHistory = new Balloon(pMessages, LimRecentHistory, Balloon.DIR_LEFT);
                if (history[2] != null) {
                    bHistory.append(history[2]);
                }
                if (history[1] != null) {
                    bHistory.append((history[2] == null ? "" : "\n") + history[1]);
                }
                bHistory.append((history[1] == null ? "" : "\n") + history[0]);
                pMessages.append(bHistory);
            }
        }

        // The order of appends fixes the vertical stack: the status bar if any, then messages,
        // then the text field, which receives focus.
        append(pMessages);
        pMessages.setHPadding(2);
        pMessages.setVPadding(2);

        append(tMsg);
        setFocusedWidget(tMsg);
        setCommandListener(this);
    }
    
    /**
     * Reads only the header and code table of smileys.pak: a two-byte big-endian image count, a
     * two-byte map size, a signed short count n, then n pairs of a UTF code and its image index.
     * For example, first bytes 0x00 0x1A give 26 image slots. Errors are only printed.
     */
    private static void initSmileys() {
        try {
            DataInputStream in = new DataInputStream(resourceOwner.getClass()
                    .getResourceAsStream("/res/img/smileys.pak"));
            smileys = new Image[(in.read() << 8) | in.read()];
            smileyMapSize = (in.read() << 8) | in.read();

            int n = in.readShort();
            smileyIndex = new int[n];
            smileyStrings = new String[n];

            for (int i = 0; i < n; i++) {
                smileyStrings[i] = in.readUTF();
                smileyIndex[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits s into text and smiley images appended to balloon. Codes are tried in table order
     * against the lowercased remainder, so a code earlier in the table wins even when another
     * appears sooner in the text. The text before a match is processed recursively so it can still
     * hold later codes. Example: "hi :) there" with ":)" found at 3 appends "hi " as text, then
     * the image, then rescans " there" and appends it as text when no code matches.
     */
    private static void checkSmileys(String s, Balloon balloon, int color) {
        int k = 0;
        // The loop ends after a pass whose for loop finishes without a break, which leaves k at -1
        // from the last table entry's search.
        while (k != -1) {
            String sl = s.toLowerCase();
            for (int i = 0; i < smileyStrings.length; i++) {
                if ((k = sl.indexOf(smileyStrings[i])) != -1) {
                    if (k != 0) {
                        checkSmileys(s.substring(0, k), balloon, color);
                    }
                    // Images are decoded on first use and cached in the static array, so each is
                    // read from the pack once unless decoding fails.
                    int imageIndex = smileyIndex[i];
                    if (smileys[imageIndex] == null) {
                        try {
                            InputStream in = resourceOwner.getClass().getResourceAsStream("/res/img/smileys.pak");
                            // Passes over the four header bytes and smileyMapSize further bytes before
                            // ImageBundle reads the image; skip may move fewer, so they are read whole.
                            new DataInputStream(in).readFully(new byte[4 + smileyMapSize]);
                            smileys[imageIndex] = ImageBundle.getImage(in, imageIndex, false);
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    balloon.append(smileys[imageIndex], smileyStrings[i]);
                    // Cuts from the original s, not sl, so the user's letter case is kept; the
                    // lowercase copy is rebuilt at the top of the next pass.
                    s = s.substring(k + smileyStrings[i].length());
                    break;
                }
            }
        }
        // Whatever remains after the last code is appended as plain text in the given color.
        if (!s.equals("")) {
            balloon.append(s, color);
        }
    }

    /**
     * Form for one-to-one chats: an outgoing line uses the account username as both name and id,
     * and an incoming one uses the contact's name and id, so incoming calls need a contact.
     */
    public void addMessage(String message, int dir, int color, long timestamp, boolean newBalloon) {
        String name = (dir == DIR_OUT ? account.username : contact.name);
        String userId = (dir == DIR_OUT ? account.username : contact.id);
        addMessage(userId, name, message, dir, color, timestamp, newBalloon);
    }

    /**
     * Synchronized so concurrent callers on one window do not interleave updates of the
     * last-balloon fields and history.
     */
    public synchronized void addMessage(String userId, String name, String message, int dir, int color, long timestamp,
            boolean newBalloon) {
        // Prepare timestamp
        String time = "";

        // A timestamp of -1 means now and uses the screen's time string; any other value is
        // formatted as year-month-day hour:minute with zero padding.
        if (timestamp == -1) {
            time = Widget.screen.getTimeString();
        } else {
            cal.setTime(new Date(timestamp));
            // Calendar.MONTH is zero-based, so month 2 prints as 03, which is why the padding test
            // is month < 9.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            time = cal.get(Calendar.YEAR) + "-"
                    + (month < 9 ? "0" : "") + (month + 1) + "-"
                    + (day < 10 ? "0" : "") + day + " "
                    + (hour < 10 ? "0" : "") + hour + ":"
                    + (minute < 10 ? "0" : "") + minute;
        }

        // The caller's flag can only force a new balloon. One is also started when the direction,
        // sender id or formatted time changes, or when none exists yet, so two lines from one
        // sender with the same time string share a balloon.
        newBalloon |=
                (lastDir != dir) || (lastBalloon == null) || !userId.equals(lastFrom)
                        || !lastTimestamp.equals(time);

        if (newBalloon) {
            // The attachment stores the sender id so that setAvatar can later find this sender's
            // balloons.
            lastBalloon = new Balloon(pMessages, "(" + time + ") " + name, dir);
            lastBalloon.setAttachment(userId);
            
            if (lastBalloon.getLineHeight() < 19) {
                lastBalloon.setLineHeight(19);
            }

            if (Main.settings.get("imAvatars").equals("true")) {
                if (dir == DIR_IN) {
                    // Incoming avatars are looked up by the protocol concatenated directly with
                    // the sender id; outgoing balloons use the account's own avatar.
                    Object avatar = Main.ref.avatars.get(account.protocol + userId);
                    if (avatar != null) {
                        lastBalloon.setImage((Image) avatar);
                    }
                } else if (account.avatar != null) {
                    lastBalloon.setImage(account.avatar);
                }
            }
        }

        // A continued balloon gets a newline before the new text so that each message starts on
        // its own line.
        String header = lastBalloon.isEmpty() ? "" : "\n";

        checkSmileys(header + message, lastBalloon, color);

        // The balloon is appended only after its content is filled; it takes focus, and the view
        // scrolls down, only while the text field is active.
        if (newBalloon) {
            pMessages.append(lastBalloon);
            if (tMsg.isActive()) {
                pMessages.setFocusedWidget(lastBalloon);
            }
        }
        if (tMsg.isActive()) {
            pMessages.snapToBottom();
        }

        lastTimestamp = time;
        lastFrom = userId;
        lastDir = dir;

        // Keeps a three-entry history per contact, newest first: after lines A, B, C and D it
        // holds D, C, B. Conference windows, which have no contact, record none.
        if (contact != null) {
            String[] history = (String[]) Main.ref.history.get(contact.protocol + "\0" + contact.id);

            if (history == null) {
                history = new String[3];
                Main.ref.history.put(contact.protocol + "\0" + contact.id, history);
            }
            history[2] = history[1];
            history[1] = history[0];

            history[0] = "(" + time + ") " + name + "\n" + message;
        }
    }

    /**
     * A status of 0 adds the contact to the participant list and posts a joined notice; any other
     * value removes every matching entry and posts a left notice. i is decremented after a removal
     * because the next item shifts into the current slot.
     */
    public void addConferencePresence(Contact contact, int status) {
        if (status != 0) {
            for (int i = 0; i < lsParticipants.getItemCount(); i++) {
                ListItemContact c = (ListItemContact) lsParticipants.getItem(i);
                if (c.contact.eq(contact)) {
                    lsParticipants.removeItem(c, true);
                    i--;
                }
            }
        } else {
            lsParticipants.addItem(new ListItemContact(contact));
        }
        Label label = new Label(pMessages);
        label.setEnabled(false);
        if (status == 0) {
            label.setText(Labels.getMessage(LimConfJoined, new String[] { Widget.screen.getTimeString(), contact.name }));
        } else {
            label.setText(Labels.getMessage(LimConfLeft, new String[] { Widget.screen.getTimeString(), contact.name }));
        }
        pMessages.append(label);

        // Clearing lastFrom forces the next message to open a new balloon below this notice.
        lastFrom = "";

        if (tMsg.isActive()) {
            pMessages.snapToBottom();
        }
    }

    /**
     * Maps an image index back to the first code that uses it and inserts that code into the text
     * field; an index with no code inserts nothing.
     */
    public void insertSmiley(int smiley) {
        for (int i = 0; i < smileyIndex.length; i++) {
            if (smileyIndex[i] == smiley) {
                tMsg.insertText(smileyStrings[i]);
                break;
            }
        }
    }

    public void setLargeBuddyAvatar(Image img) {
        buddyIcon = img;
        repaint();
    }

    /**
     * Sets img on each balloon whose attachment equals id, and turns image visibility back on for
     * every balloon, matched or not.
     */
    public void setAvatar(String id, Image img) {
        Vector balloons = pMessages.getWidgets();
        for (int i = 0; i < balloons.size(); i++) {
            Object item = balloons.elementAt(i);
            if (item instanceof Balloon) {
                Balloon b = ((Balloon) balloons.elementAt(i));
                if (id.equals(b.getAttachment())) {
                    b.setImage(img);
                }
                b.setImageVisible(true);
            }
        }
    }

    /**
     * Hides the balloon images without removing them, so setAvatar can show them again.
     */
    public void hideAvatars() {
        Vector balloons = pMessages.getWidgets();
        for (int i = 0; i < balloons.size(); i++) {
            Object item = balloons.elementAt(i);
            if (item instanceof Balloon) {
                ((Balloon) item).setImageVisible(false);
            }
        }
    }

    /**
     * Does nothing while the account's protocol is inactive; otherwise it shows the localized buzz
     * text as a message in the error color, stamped with the current time, and plays the buzz
     * sound.
     */
    public void addBuzz(int dir) {
        if (!Main.ref.checkProtocolActive(account.protocol)) {
            return;
        }
        addMessage(Labels.getLabel("imBuzz"), dir, Main.COLOR_ERR, -1, false);
        Screen.play("/res/snd/buzz.wav");
    }

    public void setStatus(String status) {
        // The icon row is account.protocol shifted right by 4 and the column is the contact's
        // status, so protocol 32 selects row 2. This needs a contact window, and a null status
        // shows the name alone.
        statusBar.setImage(UI.PROTOCOL_ICONS[account.protocol >> 4][contact.status]);
        statusBar.setText(contact.name + (status != null ? " - " + status : ""));
    }

    public void setSpyStatus(String status) {
        // Only "online" changes anything, and it shows the contact as Invisible; other values are
        // ignored.
        if (status.equals("online")) {
            setStatus("Invisible");
        }
    }

    /**
     * Checks run before anything is shown: an inactive protocol drops the message silently, and an
     * offline contact whose protocol lacks offline-message support gets an error. The text is
     * echoed locally before it goes to the contact or, with no contact, to the conference.
     */
    private void sendMessage(String message) {
        if (!Main.ref.checkProtocolActive(account.protocol)) {
            return;
        }
        if ((contact != null) && (contact.status == Contact.STATUS_OFFLINE) && !Main.checkFeature(account.protocol, FEATURE_SEND_OFFLINE_MESSAGE)) {
            Screen.showError(LerrOfflineMessage);
            return;
        }
        addMessage(message, DIR_OUT, Theme.colorBalloonTextRight, -1, false);
        if (contact != null) {
            Main.shClient.sendMessage(account.protocol, contact.id, message);
        } else {
            Main.shClient.sendConferenceMessage(account.protocol, conference.id, message);
        }
    }

    public void show() {
        UI.ref.tabs.setCurrent(this);
    }
    
    public void refreshParticipantsList() {
        lsParticipants.repaint();
    }
    
    public void sendFile() {
        new SendFileChooser(this, Widget.screen).show();
    }

    public Contact getContact() {
        return contact;
    }

    public Conference getConference() {
        return conference;
    }

    /**
     * Receives the contact picked in the search started by the invite command, sends the
     * invitation and confirms it with a localized notice.
     */
    public void contactSelected(Contact contact) {
        Main.shClient.inviteToConference(account.protocol, conference.id, contact.id);
        Screen.showInfo(Labels.getMessage(LimMsgInvited, new String[] { contact.name }));
    }

    public void commandAction(Command cmd) {
        // Sends only non-empty text; an exception from sending is printed and the field is cleared
        // anyway.
        if ((cmd == cmdSendMessage) && (tMsg.getText().length() > 0)) {
            try {
                sendMessage(tMsg.getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
            tMsg.setText("");

        } else if (cmd == cmdSendBuzz) {
            addBuzz(DIR_OUT);
            Main.shClient.sendBuzz(account.protocol, contact.id);

        } else if (cmd == cmdNativeInput) {
            tMsg.openNativeInputMethod();

        } else if (cmd == cmdCloseWindow) {
            // Closing the tab also prunes cached avatars once their count exceeds the cache size.
            UI.ref.tabs.removeTab(this);
            if (Main.ref.avatars.size() > Main.AVATAR_CACHE_SIZE) {
                UI.ref.cleanUpAvatars();
            }

        } else if (cmd == cmdAvatarShow) {
            // With no icon yet, a square avatar is requested, 64 pixels on screens shorter than
            // 208 pixels and 96 otherwise; nothing is painted until setLargeBuddyAvatar sets
            // buddyIcon.
            showAvatar = true;
            if (buddyIcon == null) {
                Main.shClient.sendAvatarRequest(account.protocol, contact.id, (Widget.screen.getHeight() < 208) ? 64 : 96,
                        (Widget.screen.getHeight() < 208) ? 64 : 96);
            } else {
                repaint();
            }

        } else if (cmd == cmdAvatarHide) {
            showAvatar = false;
            repaint();

        } else if (cmd == cmdInsertSmiley) {
            smileySelector.show();

        } else if (cmd == cmdSendImage) {
            new Camera(LimCaptureAndSend).start(new CameraCaptureListener(this));

        } else if (cmd == cmdSendFile) {
            sendFile();

        } else if (cmd == cmdIgnore) {
            // An answer of 0 is taken as confirmation.
            int result = Screen.showQuestion(Labels.getMessage(LimMsgIgnore, new String[] { contact.id }));
            if (result == 0) {
                Main.ref.ignore(account, contact.id);
            }

        } else if (cmd == cmdShowParticipants) {
            lsParticipants.show();

        } else if (cmd == cmdHideParticipants) {
            lsParticipants.hide();

        } else if (cmd == cmdInvite) {
            UI.ref.showContactSearch(account.protocol, this);

        } else if (cmd == cmdLeaveConference) {
            // Leaving the conference also closes the tab, with the same avatar-cache pruning as a
            // plain close.
            Main.ref.leaveConference(account.protocol, conference.id);
            UI.ref.tabs.removeTab(this);
            if (Main.ref.avatars.size() > Main.AVATAR_CACHE_SIZE) {
                UI.ref.cleanUpAvatars();
            }
        }
    }

    /**
     * Ignores index and uses the list's current selection; the list is hidden before the
     * participant's own conversation is opened and shown.
     */
    public void actionPerformed(int index) {
        lsParticipants.hide();
        UI.ref.openConversation(((ListItemContact) lsParticipants.getSelectedItem()).contact).show();
    }

    /**
     * When the window becomes active while its text field is active, scrolls to the newest
     * message; any activation also retargets the shared smiley selector at this window.
     */
    protected void setActive(boolean active) {
        super.setActive(active);
        if (active && tMsg.isActive()) {
            pMessages.snapToBottom();
        }
        if (active) {
            smileySelector.setIMWindow(this);
        }
    }

    /**
     * The symbol-selector listener is installed while this window is visible and cleared when it
     * hides.
     */
    protected void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            InputMethodKeyboard.selector.setKeyListener(selListener);
        } else {
            InputMethodKeyboard.selector.setKeyListener(null);
        }
    }

    /**
     * Gives the message panel the height that the text field and status bar leave: a 320-pixel
     * window with a 40-pixel field and a 20-pixel bar gives 260. It then scrolls to the bottom.
     */
    protected void pack() {
        pMessages.setSize(-1, ySize - tMsg.getYSize() - statusBar.getYSize());
        pMessages.snapToBottom();
    }

    /**
     * Select, Enter and line feed send the text. With the protocol inactive the key is consumed
     * without sending; empty text returns false so the key is left unhandled; otherwise the text
     * is sent, cleared and the key consumed. On a full keyboard, key code 7 sends a buzz in
     * contact windows. Exceptions are shown as an error and the key is reported unhandled.
     */
    public boolean keyPressed(Object component, int keyCode) {
        try {
            if ((keyCode == Keys.SELECT) || (keyCode == Keys.ENTER) || (keyCode == Keys.LF)) {
                if (!Main.ref.checkProtocolActive(account.protocol)) {
                    return true;
                }
                if (tMsg.getText().length() == 0) {
                    return false;
                }
                sendMessage(tMsg.getText());
                tMsg.setText("");
                return true;
            }
            else if ((InputMethodKeyboard.keybType == InputMethodKeyboard.KEYB_FULL) && (keyCode == 7) && (contact != null)) {
                addBuzz(DIR_OUT);
                Main.shClient.sendBuzz(account.protocol, contact.id);
                return true;
            }
            
        } catch (Exception e) {
            Screen.showError(e.toString());
        }
        return false;
    }

    public boolean keyReleased(Object component, int keyCode) {
        return false;
    }

    public boolean keyRepeated(Object component, int keyCode) {
        return false;
    }

}
