/*
 * Acts as the application entry point and central controller of a mobile messenger. startApp loads
 * settings, accounts and labels from record stores, sets up the UI and theme, and shows the
 * services screen once. signIn creates one shared ShMessengerClient, connects it and logs in each
 * enabled account; the client then reports contacts, statuses, messages, avatars, conferences and
 * themes through the callback methods in the lower half. Contacts, conferences and avatars live in
 * hashtables keyed by the protocol number followed by a user or conference id. Each account's
 * protocol field packs the protocol id above a 4-bit account index; the index is stripped on save
 * and rebuilt on load.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Container;
import shm.mobile.shgui.InputMethodKeyboard;
import shm.mobile.shgui.ProgressBar;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Theme;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Conference;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Contact;
import shm.mobile.shmessenger.ui.ScreenIMWindow;
import shm.mobile.shmessenger.ui.UI;
import shm.mobile.utils.ShRecordStore;
import shm.mobile.utils.ThreadPool;

public final class Main extends MIDlet implements Constants
{
	public static final int AVATAR_CACHE_SIZE = 4;
	/**
	 * One bitmask per protocol id, chosen by protocol >> 4 in checkFeature; a feature is supported
	 * when its bit is set in that entry.
	 */
	public static int[] PROTOCOL_FEATURES = { 0xfffff, 0x8802f, 0x886ef, 0, 0, 0x40 };
	public static final int COLOR_ERR = 0xdd0000, COLOR_NORMAL = 0x404040;

	public static Main ref;
	/**
	 * A null client means not connected: isConnected, getState and signIn all test it, and
	 * goOffline resets it.
	 */
	public static ShMessengerClient shClient;
	public static boolean JSR75 = false;
	public static boolean CAMERA = false;

	public static String version = "", platform = "";
	/**
	 * All values are strings. loadRecordStores fills in defaults, and startApp parses fontSize,
	 * sndVolume and keybType as integers.
	 */
	public static Hashtable settings;
	/**
	 * The position of an account in this vector is the index packed into the low 4 bits of its
	 * protocol.
	 */
	public static Vector accounts = new Vector();
	public static UI ui;

	/**
	 * Keyed by "" + protocol + id, where protocol is the packed value, so the same id under two
	 * accounts gives two entries.
	 */
	private Hashtable contacts = new Hashtable();
	private Hashtable conferences = new Hashtable();
	/**
	 * Holds only 32-pixel-wide images, stored by avatarReceived under the same key format as
	 * contacts.
	 */
	public Hashtable avatars = new Hashtable();
	public Hashtable history = new Hashtable();
	/**
	 * startApp runs again on every resume after pauseApp; this flag limits the loading and UI
	 * setup to the first successful run.
	 */
	private boolean inited;
	/**
	 * Lets vibrate fire at most once per 10 seconds.
	 */
	private long lastVibrationTime;
	/**
	 * Work that waits on a Screen.showQuestion answer is handed to this pool rather than run
	 * inside the client callback.
	 */
	private ThreadPool threadPool = new ThreadPool();
	/**
	 * Shared by startConference and accepted invites, so display names count up across both, for
	 * example (Conf 1) and then (Conf 2).
	 */
	private int confNumber;


	/**
	 * Fills the static version, platform, JSR75 and CAMERA fields from application and system
	 * properties; version stays "" when the MIDlet-Version attribute is absent.
	 */
	private void initJADProperties()
	{
		//version
		String tmp = getAppProperty("MIDlet-Version");
		if (tmp != null)
			version = tmp;

		//platform
		String platform = System.getProperty("microedition.platform"); //phone model

		//imei
		String imei = System.getProperty("phone.imei");
		// Each device-specific property is tried in turn until one is non-null; if none is, string
		// concatenation appends "null" to the platform string.
		if (imei == null)
			imei = System.getProperty("com.sonyericsson.imei"); //Sony Ericsson
		if (imei == null)
			imei = System.getProperty("com.siemens.IMEI"); //Siemens
		if (imei == null)
			imei = System.getProperty("com.nokia.mid.imei"); //Nokia
		if (imei == null)
			imei = System.getProperty("com.nokia.IMEI"); //Nokia
		if (imei == null)
			imei = System.getProperty("IMEI"); //Sagem
		if (imei == null)
			imei = System.getProperty("com.samsung.imei"); //Samsung
		if (imei == null)
			imei = System.getProperty("com.motorola.IMEI"); //Motorola
		if (imei == null)
			imei = System.getProperty("com.lge.imei"); //LG
		Main.platform = platform + "/" + imei;

		//JSR75
		try
		{
			// Class.forName throws when the file connection API is absent, so the empty catch
			// leaves JSR75 false.
			JSR75 = Class.forName("javax.microedition.io.file.FileConnection").isInterface();
		}
		catch (Throwable th)
		{
		}

		//CAMERA
		CAMERA = System.getProperty("video.snapshot.encodings") != null;

		tmp = System.getProperty("microedition.configuration");
	}


	/**
	 * Sets ref on each call, but does the rest only once. Any Throwable leaves inited false, so
	 * the next resume retries the whole setup after the alert is shown.
	 */
	public void startApp()
	{
		try
		{
			ref = this;
			if (!inited)
			{
				// Must run before the label check below, which compares the stored labels' version
				// with the version read here.
				initJADProperties();
				loadRecordStores();
				// stored labels missing or from another version: fall back to built-in English
				if (Labels.labels.get("version") == null || !Labels.labels.get("version").equals(version))
				{
					try
					{
						Labels.load(getClass().getResourceAsStream("/res/l10n/labels_en.pak"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					settings.put("language", "en");
				}
				//settings
				int k = 0;
				try
				{
					// A missing or non-numeric value leaves k at 0.
					k = Integer.parseInt(settings.get("keybType").toString());
				}
				catch (Exception e)
				{
				}
				InputMethodKeyboard.keybType = k;
				String kt = System.getProperty("com.nokia.keyboard.type");
				// A half-keyboard device type overrides whatever type the settings held.
				if (kt != null && kt.equals("HalfKeyboard"))
					InputMethodKeyboard.keybType = InputMethodKeyboard.KEYB_HALF; // Nokia half keyboard

				// UI.init builds the UI instance that UI.ref returns, so ui is only valid after
				// this call.
				UI.init(Integer.parseInt(settings.get("fontSize").toString()));
				ui = UI.ref;
				ui.setUseVirtualKeyboard(settings.get("virtualKeyboard").equals("true"));
				// The stored value is scaled by 10, so the default "10" becomes 100.
				Screen.sndVolume = Integer.parseInt(settings.get("sndVolume").toString()) * 10;

				// The key includes the saved proxy username, so each login keeps its own theme;
				// setTheme saves under the same prefix.
				String themeKey = "shmessenger.theme." + settings.get("proxyUsername");
				byte[] theme = ShRecordStore.loadData(themeKey);
				if (theme != null)
				{
					try
					{
						// A stored theme that fails to apply is deleted, so the same error does
						// not recur on the next start.
						ui.setTheme(theme, 0, theme.length);
					}
					catch (Exception e)
					{
						ui.setTheme("");
						ShRecordStore.deleteData(themeKey);
					}
				}
				else
				{
					ui.setTheme("");
				}
				ui.showServicesScreen();
				inited = true;
			}
		}
		catch (Throwable th)
		{
			Display.getDisplay(this).setCurrent(new Alert("Init error", th.toString(), null, AlertType.ERROR));
		}
	}


	/**
	 * Copies the credentials from the services screen into settings before saving, so they are
	 * restored on the next start; the client is disconnected only after the save.
	 */
	public void destroyApp(boolean unconditional)
	{
		Screen.showBusyDialog(Labels.getLabel("msgSavingSettings"));
		settings.put("proxyUsername", ui.screenServices.getUsername());
		settings.put("proxyPassword", ui.screenServices.getPassword());
		saveRecordStores();
		if (shClient != null)
		{
			Screen.showBusyDialog(Labels.getLabel("msgDisconnecting"));
			shClient.disconnect();
			shClient = null;
		}
		Screen.hideBusyDialog();
		notifyDestroyed();
	}


	public void pauseApp()
	{
		System.gc();
		notifyPaused();
	}
	
	
	/**
	 * Skipped when the setting is "false". For example, messages at 0 s, 4 s and 12 s vibrate at 0
	 * s and 12 s: 4000 ms is not over 10000, but 12000 ms is.
	 */
	void vibrate()
	{
		if (settings.get("vibration").equals("false"))
			return;
		
		if (System.currentTimeMillis() - lastVibrationTime > 10000)
		{
			lastVibrationTime = System.currentTimeMillis();
			ui.screen.vibrate(500);
		}
	}


	void flashBacklight()
	{
		if (settings.get("backlight").equals("false"))
			return;
		ui.screen.flashBacklight(5000);
	}


	/**
	 * Linear search on the full packed protocol, id and index together. Because account holds the
	 * last element checked, k reaching the size is what tells a miss from a match, and a miss
	 * returns null.
	 */
	public static Account getAccount(int protocol)
	{
		Account account = null;
		int k = 0;
		for (k = 0; k < accounts.size() && (account = (Account) accounts.elementAt(k)).protocol != protocol; k++)
		{
		}
		if (k == accounts.size())
			return null;
		return account;
	}


	/**
	 * Loads labels, settings and accounts. Each missing setting gets its default, so later code
	 * can read these keys without null checks.
	 */
	private void loadRecordStores()
	{
		Labels.labels = ShRecordStore.loadHashtable("shmessenger.lang");

		settings = ShRecordStore.loadHashtable("shmessenger.settings");
		if (settings.get("vibration") == null)
			settings.put("vibration", "true");
		if (settings.get("language") == null)
			settings.put("language", "en");
		if (settings.get("backlight") == null)
			settings.put("backlight", "false");
		if (settings.get("connType") == null)
			settings.put("connType", "0");
		if (settings.get("imAvatars") == null)
			settings.put("imAvatars", "true");
		if (settings.get("keybType") == null)
			settings.put("keybType", "0");
		if (settings.get("confirmExit") == null)
			settings.put("confirmExit", "true");
		if (settings.get("fontSize") == null)
			settings.put("fontSize", "0");
		if (settings.get("sndVolume") == null)
			settings.put("sndVolume", "10");
		if (settings.get("virtualKeyboard") == null)
			settings.put("virtualKeyboard", "true");
		if (settings.get("recentHistory") == null)
			settings.put("recentHistory", "true");

		Hashtable acc = ShRecordStore.loadHashtable("shmessenger.accounts");
		int i = 0;
		Object tmp;
		// Keys "0" to "15" are read, so at most 16 accounts load and the index always fits the 4
		// low bits used below. Loading stops at the first missing key.
		while (i < 16 && (tmp = acc.get(new StringBuffer().append(i++).toString())) != null)
		{
			// deserialize yields the stored protocol id. For example, id 2 loaded as the second
			// account becomes (2 << 4) | 1 = 0x21.
			Account account = Account.deserialize(tmp.toString());
			// protocol id in the high bits, account index in the low 4 bits
			account.protocol = (account.protocol & 0xff) << 4 | (accounts.size() & 0xf);
			accounts.addElement(account);
		}
	}


	/**
	 * Writes keybType back first, since the keyboard type can change at runtime. Accounts are
	 * stored under contiguous keys "0", "1" and so on, which is what loading needs, because it
	 * stops at the first missing key.
	 */
	private void saveRecordStores()
	{
		settings.put("keybType", new StringBuffer(String.valueOf(InputMethodKeyboard.keybType)).toString());
		ShRecordStore.saveHashtable("shmessenger.settings", settings);

		Hashtable acc = new Hashtable();
		for (int i = 0; i < accounts.size(); i++)
		{
			Account account = (Account) accounts.elementAt(i);
			// Stores the protocol in its stored form, for example 0x22 becomes 2; the account in
			// memory keeps its protocol with the index bits.
			int protocol = account.protocol;
			account.protocol = (protocol & 0xff) >> 4;
			acc.put(new StringBuffer().append(i).toString(), account.serialize());
			account.protocol = protocol;
		}
		ShRecordStore.saveHashtable("shmessenger.accounts", acc);
	}


	/**
	 * Shows an error and returns false when the account is not logged in.
	 */
	public boolean checkProtocolActive(int protocol)
	{
		boolean loggedIn = getAccount(protocol).loggedIn;
		if (!loggedIn)
		{
			Screen.showError(Labels.getLabel("msgAccountInactive"));
			return false;
		}
		return true;
	}


	/**
	 * Stores the new type. An active client of a different type is disconnected, so the next
	 * signIn builds a client with the new type.
	 */
	public void setConnectionType(int type)
	{
		settings.put("connType", new StringBuffer().append(type).toString());
		if(shClient != null && shClient.getConnType() != type)
		{
			disconnect();
		}
	}


	public boolean isConnected()
	{
		if (shClient != null)
			return true;
		return false;
	}


	public int getState()
	{
		if (shClient == null)
			return ShMessengerClient.STATE_INITIALIZED;
		return shClient.getState();
	}


	/**
	 * For example, protocol 0x21 selects entry 2, 0x886ef; feature 0x40 ANDed with it gives 0x40,
	 * so the result is true.
	 */
	public static boolean checkFeature(int protocol, int feature)
	{
		if ((PROTOCOL_FEATURES[protocol >> 4] & feature) != 0)
			return true;
		return false;
	}


	/**
	 * A contact missing from the list gets a temporary Contact marked notInList, which is not
	 * added to contacts.
	 */
	public void openConversation(final int protocol, String userId)
	{
		Contact contact = (Contact) contacts.get("" + protocol + userId);
		if(contact == null)
		{
			contact = new Contact(protocol, userId);
			contact.notInList = true;
		}
		ScreenIMWindow window = ui.openConversation(contact);
		window.show();
	}

	public void removeContact(Contact contact)
	{
		contacts.remove("" + contact.protocol + contact.id);
	}


	/**
	 * Reuses an existing client. After a failed connect, shClient is set back to null so that the
	 * next call connects again.
	 */
	public void signIn()
	{
		// connect, then log in every enabled account
		if(shClient == null)
		{
			shClient = new ShMessengerClient(Integer.parseInt((String)settings.get("connType")));
			String err = shClient.connect(ui.screenServices.getUsername(), ui.screenServices.getPassword());
			if(err != null)
			{
				shClient = null;
				Screen.hideBusyDialog();
				Screen.showError(err);
				System.gc();
				return;
			}
		}
		ui.connected();
		
		boolean loggedIn = false;
		for(int i=0; i<accounts.size(); i++)
		{
			final Account account = (Account)accounts.elementAt(i);
			// Accounts that are already logged in are skipped, so calling signIn again only logs
			// in the ones still pending.
			if(!account.enabled || account.loggedIn)
				continue;

			Screen.showBusyDialog(Labels.getMessage(UI.LmsgSigningIn, new String[] {PROTOCOL_NAMES[account.protocol>>4]}));
			String err = shClient.login(account.protocol, account.username, account.password, account.loginInvisible);
			if(err != null)
			{
				// Disabling the account keeps later signIn calls from retrying it until it is
				// enabled again.
				account.enabled = false;
				ui.loginError(account, err);
				continue;
			}

			account.loggedIn = true;
			if(checkFeature(account.protocol, FEATURE_BUDDY_ICONS))
				shClient.sendAvatarRequest(account.protocol, account.username, 32, 32);

			ui.buddyList.addAccountCommands(account);

			// Only accounts logged in during this call set the flag. If every account was already
			// logged in, the screens below are not switched.
			loggedIn |= account.loggedIn;
		}

		ui.buddyList.refreshList();
		if(loggedIn)
		{
			//refresh spy statuses
			for(int i=0; i<ui.tabs.getTabCount(); i++)
			{
				Container o = ui.tabs.getTab(i);
				if(!(o instanceof ScreenIMWindow))
					continue;
				ScreenIMWindow win = (ScreenIMWindow)o;
				Contact u = win.getContact();
				if(u == null || !getAccount(u.protocol).loggedIn)
					continue;
				shClient.sendStatusRequest(u.protocol, u.id);
			}

			ui.showBuddylist();
			ui.showMainScreen();
		}

		Screen.hideBusyDialog();
	}


	/**
	 * Logs the account out on the server when connected, then clears its login state, ignore list
	 * and every contact with the same packed protocol.
	 */
	public void logOut(Account account)
	{
		if(shClient != null)
			shClient.logOut(account.protocol);
		account.loggedIn = false;
		account.enabled = false;
		account.ignoreList.removeAllElements();

		Enumeration keys = contacts.keys();
		while(keys.hasMoreElements())
		{
			Object    o = keys.nextElement();
			Contact c = (Contact)contacts.get(o);
			if(c.protocol == account.protocol)
				contacts.remove(o);
		}
	}


	/**
	 * Does nothing when no client exists.
	 */
	public void disconnect()
	{
		if(shClient != null)
		{
			Screen.showBusyDialog(Labels.getLabel("msgDisconnecting"));
			shClient.disconnect();
			goOffline();
			Screen.hideBusyDialog();
		}
	}


	/**
	 * Shared by disconnect and the disconnected callback. It clears login state, ignore lists and
	 * all contacts but leaves the enabled flags, so the next signIn logs the same accounts in
	 * again.
	 */
	private void goOffline()
	{
		shClient = null;
		for(int i=0; i<accounts.size(); i++)
		{
			Account account = (Account)accounts.elementAt(i);
			account.loggedIn = false;
			account.ignoreList.removeAllElements();
		}
		contacts.clear();
		ui.disconnected();
		System.gc();
	}


	public void sendFile(Contact contact, String filename, byte[] data) throws IOException
	{
		sendFile(contact, filename, new ByteArrayInputStream(data), data.length);
	}


	/**
	 * Registers a progress bar, uploads the stream through the client, and posts the returned link
	 * to the contact when one is given. A null contact only uploads. The finally block marks the
	 * transfer finished even when the upload throws.
	 */
	public void sendFile(Contact contact, String filename, InputStream in, int size) throws IOException
	{
		ProgressBar pBar = null;
		try
		{
			pBar = ui.screenFileTransfers.addTransfer(filename, size);

			//replace spaces with underscores
			StringBuffer sb = new StringBuffer(filename);
			for(int i=0; i<sb.length(); i++)
			{
				if(sb.charAt(i) == ' ')
					sb.setCharAt(i, '_');
			}

			//HTTP UPLOAD
			ui.showTransfers();
			String url = shClient.sendFile(pBar, sb.toString(), in, size);
			//SEND MESSAGE
			if(contact != null)
			{
				// Size is shown in whole kilobytes by integer division; for example, 150000 bytes
				// gives "(146 KB)".
				shClient.sendMessage(contact.protocol, contact.id, url + " (" + (size / 1024) + " KB)");
				//post link to chat as our own message
				ScreenIMWindow window = ui.getConversation(contact);
				if(window != null)
					window.addMessage(url + " (" + (size / 1024) + " KB)", DIR_OUT, Theme.colorBalloonTextRight, -1, true);
			}
		}
		finally
		{
			if(pBar != null)
				ui.screenFileTransfers.transferFinished(pBar);
		}
	}


	/**
	 * Downloads the label pack for langs[lang] into memory, loads it, and saves it to the
	 * shmessenger.lang record store. startApp keeps those stored labels only while their "version"
	 * label equals the application version. A non-200 response closes the connection and throws.
	 */
	public void setLanguage(int lang) throws Exception
	{
		HttpConnection conn = (HttpConnection)Connector.open("http://www.langpacks.example/files/langPacks/v" + version + "/labels_" + langs[lang] + ".pak");
		conn.setRequestMethod(HttpConnection.GET);
		if(conn.getResponseCode() != HttpConnection.HTTP_OK)
		{
			conn.close();
			throw new RuntimeException("Download failed.");
		}
		InputStream is = conn.openInputStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		try {
			while((n = is.read(buf)) != -1)
				bout.write(buf, 0, n);
		} finally {
			is.close();
			conn.close();
		}
		byte[] data = bout.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		Labels.load(in);
		in.close();
		ShRecordStore.saveHashtable("shmessenger.lang", Labels.labels);
	}


	public boolean ignore(int protocol, String id)
	{
		return ignore(getAccount(protocol), id);
	}


	/**
	 * Refuses ids that are already ignored or that are in the contact list, showing an error and
	 * returning false. Otherwise it tells the server and records the id locally.
	 */
	public boolean ignore(Account account, String id)
	{
		if(account.ignoreList.contains(id))
		{
			Screen.showError(Labels.getMessage(UI.LerrIgnoreDuplicate, new String[]{id}));
			return false;
		}
		Contact c = (Contact)contacts.get("" + account.protocol + id);
		if(c != null)
		{
			Screen.showError(Labels.getMessage(UI.LerrIgnoredInList, new String[]{id, c.name}));
			return false;
		}

		shClient.ignore(account.protocol, id);
		account.ignoreList.addElement(id);
		return true;
	}


	public void unignore(Account acc, String id)
	{
		shClient.unignore(acc.protocol, id);
		acc.ignoreList.removeElement(id);
	}


	//
	//ShMessengerClient
	//
	
	public void loggedOut(final int protocol)
	{
		// Called when the server logs an account out. Unlike goOffline, it also disables the
		// account, so signIn will not log it in again automatically.
		final Account account = getAccount(protocol);
		Screen.showError(Labels.getMessage(UI.LmainLoggedOutErr, new String[]{getAccount(protocol).username}));
		account.loggedIn = false;
		account.enabled = false;
		account.ignoreList.removeAllElements();

		Enumeration keys = contacts.keys();
		while(keys.hasMoreElements())
		{
			Object    o = keys.nextElement();
			Contact c = (Contact)contacts.get(o);
			if(c.protocol == protocol)
				contacts.remove(o);
		}

		ui.loggedOut(account);
	}


	public void disconnected(String error)
	{
		Screen.hideBusyDialog();
		goOffline();
		Screen.showError(error);
	}


	/**
	 * Each contact object is created once per key. A contact listed in several groups shares one
	 * object and reaches the search screen only once. For example, an items array of length 8
	 * yields contacts at indexes 2 and 5.
	 */
	public void listReceived(int protocol, String gName, String[] items)
	{
		int group = ui.buddyList.addGroup(protocol, gName);
		Contact contact;
		// items from index 2 come in triples: id, name, status
		for(int i=2; i<items.length; i+=3)
		{
			contact = (Contact)contacts.get(""+protocol + items[i]);
			if(contact == null)
			{
				contact = new Contact(protocol, items[i]);
				contact.name = items[i+1];
				contact.status = Integer.parseInt(items[i+2]);
				contacts.put(""+protocol + items[i], contact);
				ui.screenContactSearch.addContactItem(contact);
			}

			ui.buddyList.addContactItem(contact, group, false);
		}
	}


	public void updateStatus(int protocol, String userId, int status)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		// Status changes for unknown contacts are ignored.
		if(contact == null)
			return;

		//play status change sound and popup if the account is logged in
		Account acc = getAccount(protocol);
		if(acc.loggedIn)
		{
			// Sound and popup happen only on a change from or to offline. Changes between two
			// online states update silently.
			if(contact.status == Contact.STATUS_OFFLINE && status != Contact.STATUS_OFFLINE)
			{
				Screen.play("/res/snd/online.wav");
				Screen.showPopup(contact.name + " - online.", 2000);
			}
			else if(contact.status != Contact.STATUS_OFFLINE && status == Contact.STATUS_OFFLINE)
			{
				Screen.play("/res/snd/offline.wav");
				Screen.showPopup(contact.name + " - offline.", 2000);
			}
		}

		// The old status is kept before it is overwritten, so the UI gets both values.
		int oldStatus = contact.status;

		contact.status = status;
		ui.updateStatus(contact, oldStatus);
	}


	public void messageReceived(int protocol, String userId, String message, long timestamp)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
		{
			contact = new Contact(protocol, userId);
			contact.notInList = true;
		}

		ScreenIMWindow window = ui.openConversation(contact);
		window.addMessage(message, DIR_IN, Theme.colorBalloonTextLeft, timestamp, false);
		ui.tabs.notifyAction(window);

		//play sound+popup if not shown in chat and is not history
		if(!window.isShown() && timestamp == -1)
		{
			Screen.showPopup(Labels.getMessage(UI.LMsgMessage, new String[]{contact.name}), 2000);
			vibrate();
			flashBacklight();
			Screen.play("/res/snd/message.wav");
		}
	}


	public void buzzReceived(int protocol, String userId)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
		{
			contact = new Contact(protocol, userId);
			contact.notInList = true;
		}

		ScreenIMWindow window = ui.openConversation(contact);
		window.addBuzz(DIR_IN);
		ui.tabs.notifyAction(window);

		// Vibration and backlight run even when the window is shown. Only the popup depends on the
		// window being hidden and the account logged in.
		vibrate();
		flashBacklight();

		//show popup if not shown
		boolean loggedIn = getAccount(protocol).loggedIn;
		if(!window.isShown() && loggedIn)
			Screen.showPopup(Labels.getMessage(UI.LMsgBuzz, new String[]{contact.name}), 2000);
	}


	public void addRequestReceived(final int protocol, final String id, final String name, final String message)
	{
		threadPool.submit(new Runnable()
			{
				public void run()
				{
					String fn = id.equals(name) ? id : name + " (" + id + ")";
					// The answer is sent to the server as given. Only an answer of 0 goes on to
					// offer adding the requester, and only when they are not already in the buddy
					// list.
					int status = Screen.showQuestion(Labels.getMessage(UI.LaddRequestReceived, new String[]{fn, message}));
					shClient.sendAddResponse(protocol, id, status);

					//ask if user want to add this user
					if(status != 0)
						return;
					if(ui.buddyList.getContactItem(new Contact(protocol, id)) != null)
						return;
					status = Screen.showQuestion(Labels.getMessage(UI.LaddRequestSend, new String[]{fn}));
					if(status != 0)
						return;

					ui.showAddBuddy(ui.buddyList.getGroups(), id, protocol);
				}
			});
	}


	/**
	 * Puts a new Contact under the key, replacing any earlier entry, and adds it to both the buddy
	 * list and the search screen.
	 */
	public void addContactAccepted(int protocol, String group, String userId, int status, String name)
	{
		Contact contact = new Contact(protocol, userId);
		contacts.put("" + protocol + userId, contact);

		contact.name = name;
		contact.status = status;

		int gr = ui.buddyList.groupIndexOf(protocol, group);
		ui.buddyList.addContactItem(contact, gr, true);

		ui.screenContactSearch.addContactItem(contact);
	}


	public void addContactRejected(int protocol, String userId)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		ui.buddyList.removeContactItems(contact, true);
		Screen.showInfo(Labels.getMessage(UI.LaddRequestRejected, new String[]{userId}));
	}


	public void statusReceived(int protocol, String userId, String status)
	{
		// An unknown sender gets a temporary Contact that serves only to look up an open
		// conversation; it is not stored.
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
			contact = new Contact(protocol, userId);

		ScreenIMWindow window = ui.getConversation(contact);
		if(window != null)
			window.setStatus(status);
	}


	public void spyStatusReceived(int protocol, String userId, String status)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
			contact = new Contact(protocol, userId);

		ScreenIMWindow window = ui.getConversation(contact);
		if(window != null)
			window.setSpyStatus(status);
	}


	public void avatarReceived(int protocol, String userId, Image img)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
			contact = new Contact(protocol, userId);

		// 32-pixel-wide images are cached and set as small avatars, and become the account's own
		// avatar when the id is the account's username. Other sizes go to the large buddy avatar.
		if(img.getWidth() == 32)
		{
			Account acc = getAccount(protocol);
			if(acc.username.equals(userId))
				acc.avatar = img;
			avatars.put("" + protocol + userId, img);
			ui.setAvatar(contact, img);
		}
		else
		{
			ui.setLargeBuddyAvatar(contact, img);
		}
	}


	public void avatarChanged(int protocol, String userId)
	{
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		if(contact == null)
			contact = new Contact(protocol, userId);

		ScreenIMWindow window = ui.getConversation(contact);
		if(window != null)
		{
			// Requests the large avatar again only when the window shows a buddy icon: 64 pixels
			// on screens shorter than 208, otherwise 96.
			if(window.buddyIcon != null)
				shClient.sendAvatarRequest(protocol, userId, Screen.getInstance().getHeight()<208 ? 64 : 96, Screen.getInstance().getHeight()<208 ? 64 : 96);
		}
		
		if(settings.get("imAvatars").equals("true"))
		{
			// The small avatar is requested again only when avatars are enabled and an older one
			// is cached.
			if (avatars.get("" + protocol + userId) != null)
			{
				shClient.sendAvatarRequest(protocol, userId, 32, 32);
			}
		}
	}


	public void adminMessageReceived(String message)
	{
		Screen.showInfo(message);
	}


	public void startConference(Account account)
	{
		// The conference id combines the username and the current time in milliseconds.
		String confId = account.username + '-' + System.currentTimeMillis();
		Conference conf = new Conference(account.protocol, confId, "(Conf " + (++confNumber) + ")");
		conferences.put("" + account.protocol + confId, conf);
		ui.openConference(conf).show();
	}


	public void conferencePresenceReceived(int protocol, String confId, String from, int status)
	{
		// Presence for a conference that is not registered, for example one already left, is
		// dropped.
		Conference conf = (Conference)conferences.get("" + protocol + confId);
		if(conf == null)
			return;

		Contact contact = (Contact)contacts.get("" + protocol + from);
		if(contact == null)
			contact = new Contact(protocol, from);
		// Status 0 adds the participant and requests a 32-pixel avatar if none is cached; any
		// other status removes them.
		if(status == 0)
		{
			conf.participants.put(from, contact);
			//send avatar request
			if(!avatars.containsKey("" + protocol + from))
				shClient.sendAvatarRequest(contact.protocol, contact.id, 32, 32);
		}
		else
		{
			conf.participants.remove(from);
		}
		ScreenIMWindow window = ui.openConference(conf);
		window.addConferencePresence(contact, status);
	}


	/**
	 * Messages for conferences that are not registered are ignored. The sender's name falls back
	 * to the raw id when they are not a contact.
	 */
	public void conferenceMessageReceived(int protocol, String confId, String userId, String message)
	{
		Conference conf = (Conference)conferences.get("" + protocol + confId);
		if(conf == null)
			return;

		ScreenIMWindow window = ui.openConference(conf);
		Contact contact = (Contact)contacts.get("" + protocol + userId);
		String name = contact == null ? userId : contact.name;
		window.addMessage(userId, name, message, DIR_IN, Theme.colorBalloonTextLeft, -1, false);
		ui.tabs.notifyAction(window);

		//play sound+popup if not shown in chat
		if(!window.isShown())
		{
			Screen.showPopup(Labels.getMessage(UI.LmsgConfMessage, new String[]{name}), 2000);
			vibrate();
			flashBacklight();
			Screen.play("/res/snd/message.wav");
		}
	}


	public void conferenceInviteReceived(final int protocol, final String confId, final String from, final String message)
	{
		threadPool.submit(new Runnable()
			{
				public void run()
				{
					String tmpFrom;
					Contact contact = (Contact)contacts.get("" + protocol + from);
					tmpFrom = contact == null ? from : contact.name;
					int resp = Screen.showQuestion(Labels.getMessage(UI.LmsgConfRequest, new String[]{tmpFrom, message}));
					if(resp == 0)
					{
						// The conference is registered before the response is sent, since presence
						// and message callbacks drop conferences that are not in the table.
						Conference conf = new Conference(protocol, confId, "(Conf " + (++confNumber) + ")");
						conferences.put("" + protocol + confId, conf);
						ui.openConference(conf).show();
					}
					shClient.sendConferenceInviteResponse(protocol, confId, from, resp);
				}
			});
	}


	public void conferenceInviteResponseReceived(int protocol, String from, String message)
	{
		String tmpFrom;
		Contact contact = (Contact)contacts.get("" + protocol + from);
		tmpFrom = contact == null ? from : contact.name;
		Screen.showInfo(Labels.getMessage(UI.LmsgConfDeclined, new String[]{tmpFrom, message}));
	}


	/**
	 * Removes the conference locally first, so callbacks for it that arrive later are ignored.
	 */
	public void leaveConference(int protocol, String confId)
	{
		conferences.remove("" + protocol + confId);
		shClient.leaveConference(protocol, confId);
	}
	
	
	//
	//THEMES
	//
	
	public void themeListReceived(int nThemes, String[] themes)
	{
		UI.ref.addThemes(nThemes, themes);
	}
	
	public void getTheme(String id)
	{
		shClient.getTheme(id);
	}
	
	/**
	 * Applies the theme and saves it under the current username's key, unless a demo theme is
	 * active. The busy dialog is hidden on both the success path and the error path.
	 */
	public void setTheme(byte[] data, int offset, int length)
	{
		Screen.showBusyDialog(UI.LthemesApplying);
		try
		{
			UI.ref.setTheme(data, offset, length);
			if(!Screen.demoTheme)
			{
				Screen.showBusyDialog(UI.LthemesSaving);
				ShRecordStore.saveData("shmessenger.theme."+ ui.screenServices.getUsername(), data, offset, length);
			}
		}
		catch(Exception ex)
		{
			// a theme read in part is replaced by the default
			ui.setTheme("");
			Screen.showError(UI.LshGUIMsgThemeErr);
		}
		Screen.hideBusyDialog();
	}
}
