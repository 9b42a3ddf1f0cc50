/*
 * Builds and owns the application's single screen, its tab folder and the screens reached from the
 * main menu, and routes client events to them. init creates the one instance, which is published
 * in ref. The buddy list is added first as tab 0, so the conversation lookups start at 1. IM
 * windows are tabs found by contact or by conference. Avatars are cached in Main.ref.avatars under
 * the protocol number followed by the contact id, a key that openConversation, setAvatar and
 * cleanUpAvatars share.
 */
package shm.mobile.shmessenger.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TabFolder;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.Theme;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.core.Account;
import shm.mobile.shmessenger.core.Conference;
import shm.mobile.shmessenger.core.Constants;
import shm.mobile.shmessenger.core.Contact;
import shm.mobile.utils.ImageBundle;

public class UI implements CommandListener, ContactSearchListener
{
	public final static String LerrSendFile = Labels.getLabel("mainErrSendFile");
	public final static String LmsgSigningIn = Labels.getLabel("msgSigningIn");
	public final static String LmsgAuthenticating = Labels.getLabel("msgAuthenticating");
	public final static String LmainLoggedOutErr = Labels.getLabel("mainLoggedOutErr");
	public final static String LaddRequestReceived = Labels.getLabel("addRequestReceived");
	public final static String LaddRequestSend = Labels.getLabel("addRequestSend");
	public final static String LaddRequestRejected = Labels.getLabel("addRequestRejected");
	public final static String LthemesSaving = Labels.getLabel("themesSaving");
	public final static String LthemesApplying = Labels.getLabel("themesApplying");
	public final static String LthemesFetching = Labels.getLabel("themesFetching");
	public final static String LmainConfirmExit = Labels.getLabel("mainConfirmExit");
	public final static String LshGUIMsgThemeErr = Labels.getLabel("shGUIMsgThemeErr");
	public final static String LerrFeatureNotSupported = Labels.getLabel("errFeatureNotSupported");
	public final static String LMsgBuzz = Labels.getLabel("msgBuzz");
	public final static String LMsgMessage = Labels.getLabel("msgMessage");
	public final static String LmsgConfMessage = Labels.getLabel("msgConfMessage");
	public final static String LmsgConfRequest = Labels.getLabel("msgConfRequest");
	public final static String LmsgConfDeclined = Labels.getLabel("msgConfDeclined");
	public final static String LerrIgnoreDuplicate = Labels.getLabel("errIgnoreDuplicate");
	public final static String LerrIgnoredInList = Labels.getLabel("errIgnoredInList");
	
	/**
	 * Set in the constructor so other classes can reach the UI through it; init uses it to build
	 * the instance only once.
	 */
	public static UI ref;
	
	public TabFolder tabs;
	public ScreenBuddylist buddyList;
	public ScreenFileTransfers screenFileTransfers;
	public ScreenStatusChooser statusChooser;
	public ScreenServices screenServices;
	public DialogIMGroup screenIMGroup;
	public ScreenSettings screenSettings;
	public DialogIMNew screenIMNew;
	public ScreenMoveBuddy screenMoveBuddy;
	public DialogCreateGroup screenCreateGroup;
	public ScreenThemes screenThemes;
	public ScreenIgnoreList screenIgnoreList;
	public ScreenContactSearch screenContactSearch;
	
	public Screen screen;
	
	static Command cmdExit ;
	static Command cmdSettings;
	
	/**
	 * One row per protocol with four status icons each, read in order from a single bundle;
	 * entries not reached before a loading failure stay null.
	 */
	static Image[][] PROTOCOL_ICONS = new Image[Constants.PROTOCOL_COUNT][4];
	
	private UI(int fontSize)
	{
		ref = this;
		
		// The screen must exist before the commands and sub-screens, because all of them are built
		// on it.
		screen = new Screen( Main.ref );
		screen.setFontSize(fontSize);
		screen.show();
		try
		{
			// the status icons of all protocols are packed into one ImageBundle
			InputStream in = PROTOCOL_ICONS.getClass().getResourceAsStream("/res/img/statusIcons.pak");
			ImageBundle bundle = new ImageBundle(in);
			for( int i = 0; i < Constants.PROTOCOL_COUNT; ++i )
				for( int j = 0; j < 4; ++j )
					PROTOCOL_ICONS[i][j] = bundle.nextImage();
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		cmdExit = new Command( screen, Labels.getLabel("mainCmdExit") );
		cmdSettings = new Command( screen, Labels.getLabel("mainCmdSettings") );
		screen.setCommandListener(this);
		
		screenServices = new ScreenServices(screen);
		screenSettings = new ScreenSettings(screen);
		screenMoveBuddy = new ScreenMoveBuddy(screen);
		statusChooser = new ScreenStatusChooser(screen);
		screenThemes = new ScreenThemes(screen);
		
		tabs = new TabFolder(screen);
		tabs.setHPadding(0);
		tabs.setVPadding(0);
		// The buddy list becomes tab 0 because it is added first; the file transfer tab is added
		// only by showTransfers.
		buddyList = new ScreenBuddylist(this, tabs);
		screenContactSearch = new ScreenContactSearch(screen);
		screenFileTransfers = new ScreenFileTransfers(tabs);
		
		tabs.addTab(buddyList);
	}
	
	public static void init(int fontSize)
	{
		if(ref == null)
			ref = new UI(fontSize);
	}

	public void showBuddylist()
	{
		tabs.setCurrent(buddyList);
	}

	public void showStatusChooser()
	{
		screen.setCurrent(statusChooser);
	}
	
	public void showServicesScreen()
	{
		screen.setCurrent(screenServices);
	}
	
	public void showSettingsScreen()
	{
		screenSettings.show();
	}
	
	public void showMainScreen()
	{
		screen.setCurrent(tabs);
	}

	public void showAddBuddy(Vector groups, String id, int protocol)
	{
		new DialogAddBuddy(screen).show(groups, id, protocol);
	}
	
	public void showGroupMessage(Vector groups)
	{
		// The group message, new IM, create group and ignore list dialogs are created on first use
		// and reused afterwards.
		if( screenIMGroup == null )
			screenIMGroup = new DialogIMGroup( screen );
		screenIMGroup.show(groups);
	}
	
	public void showScreenNewIM()
	{
		if( screenIMNew == null )
			screenIMNew = new DialogIMNew( screen );
		screenIMNew.show();
	}
	
	public void showCreateGroup()
	{
		if( screenCreateGroup == null )
			screenCreateGroup = new DialogCreateGroup( screen );
		screenCreateGroup.show();
	}
	
	public void showMoveBuddy()
	{
		screen.setCurrent(screenMoveBuddy);
	}
	
	public void showTransfers()
	{
		// The transfers tab is added at most once, so repeated calls only switch to it.
		if(!tabs.contains(screenFileTransfers))
			tabs.addTab(screenFileTransfers);
		tabs.setCurrent(screenFileTransfers);
	}
	
	public void showThemes()
	{
		// Clearing first keeps old entries out of the fresh list that addThemes appends, and
		// addThemes also hides the busy dialog shown here.
		screenThemes.removeAll();
		screenThemes.show();
		Screen.showBusyDialog(LthemesFetching);
		Main.shClient.listThemes();
	}
	
	public void showContactSearch()
	{
		screenContactSearch.show(-1, this);
	}
	
	public void showContactSearch(int protocol, ContactSearchListener listener)
	{
		screenContactSearch.show(protocol, listener);
	}
	
	public void showIgnoreList(Account account)
	{
		if(screenIgnoreList == null)
			screenIgnoreList = new ScreenIgnoreList(screen);
			
		screenIgnoreList.show(account);
	}
	
	public void addThemes(int nThemes, String[] themes)
	{
		// Element 0 is skipped and each theme takes the next pair, so with nThemes 2 the items are
		// built from elements 1 and 2, then 3 and 4.
		for(int i=0; i<nThemes; ++i)
			screenThemes.addItem(new ListItemTheme(themes[1+2*i], themes[1+2*i+1]), false);
		Screen.hideBusyDialog();
	}
	
	public void setIMAvatarsVisible(boolean visible)
	{
		for(int i=0; i<tabs.getTabCount(); ++i)
		{
			Object o = tabs.getTab(i);
			// Only IM windows are touched. When avatars are turned on, each contact with no cached
			// image is requested at 32 by 32, and a cached image is set at once.
			if(o instanceof ScreenIMWindow)
			{
				ScreenIMWindow window = (ScreenIMWindow)o;
				if(visible)
				{
					Contact contact = window.getContact();
					// A window with no contact is a conference, so every participant goes through
					// the same lookup.
					if(contact == null)
					{
						Conference conf = window.getConference();
						for(Enumeration en = conf.participants.elements(); en.hasMoreElements();)
						{
							contact = (Contact)en.nextElement();
							Object img = Main.ref.avatars.get(""+contact.protocol+contact.id);
							if(img == null)
								Main.shClient.sendAvatarRequest(contact.protocol, contact.id, 32, 32);
							else
								window.setAvatar(contact.id, (Image)img);
						}
					}
					else
					{
						Object img = Main.ref.avatars.get(""+contact.protocol+contact.id);
						if(img == null)
							Main.shClient.sendAvatarRequest(contact.protocol, contact.id, 32, 32);
						else
							window.setAvatar(contact.id, (Image)img);
					}
				}
				else
					window.hideAvatars();
			}
		}
	}

	public void setAvatar(Contact contact, Image img)
	{
		// Avatars that arrive while the setting is off are ignored here.
		if(!Main.settings.get("imAvatars").equals("true"))
			return;
		
		for(int i=0; i<tabs.getTabCount(); ++i)
		{
			Object o = tabs.getTab(i);
			if(o instanceof ScreenIMWindow)
			{
				ScreenIMWindow window = (ScreenIMWindow)o;
				Contact c = window.getContact();
				if(c != null)
				{
					if(c.eq(contact))
						window.setAvatar(contact.id, img);
				}
				else
				{
					Conference conf = window.getConference();
					// In a conference, the image applies when the protocol matches and the contact
					// id is a participant key.
					if(conf.protocol == contact.protocol
							&& conf.participants.containsKey(contact.id))
						window.setAvatar(contact.id, img);
				}
			}
		}
	}

	public void setLargeBuddyAvatar(Contact contact, Image img)
	{
		ScreenIMWindow window = getConversation(contact);
		if(window != null)
			window.setLargeBuddyAvatar(img);
	}
	
	private boolean isAvatarInUse(String avatarKey)
	{
		// Starts at 1 to skip the buddy list tab.
		for(int i=1; i<tabs.getTabCount(); ++i)
		{
			Object o = tabs.getTab(i);
			if(o instanceof ScreenIMWindow)
			{
				ScreenIMWindow window = (ScreenIMWindow)o;
				Contact contact = window.getContact();
				if(contact != null)
				{
					if(avatarKey.equals(""+contact.protocol+contact.id))
						return true;
				}
				else
				{
					Conference conf = window.getConference();
					// The key is the protocol number, then the id, which may itself start with digits,
					// so it is split after the conference's protocol. For example, protocol 12 and
					// key "12bob" give id "bob".
					int prefixLength = ("" + conf.protocol).length();
					if(avatarKey.startsWith("" + conf.protocol)
							&& conf.participants.containsKey(avatarKey.substring(prefixLength)))
						return true;
				}
			}
		}
		return false;
	}
	
	public void cleanUpAvatars()
	{
		// Drops every cached avatar whose key no open IM window uses, so only images for contacts
		// still shown in a window are kept.
		for(Enumeration keys = Main.ref.avatars.keys(); keys.hasMoreElements(); )
		{
			String key = (String)keys.nextElement();
			if(!isAvatarInUse(key))
				Main.ref.avatars.remove(key);
		}
	}
	
	public ScreenIMWindow openConversation( Contact contact )
	{
		ScreenIMWindow window;
		// An existing window for the contact is reused, so this method never opens a second tab
		// for the same contact.
		if ( (window = getConversation(contact)) != null )
		{
			return window;
		}

		window = new ScreenIMWindow(tabs, contact, null, Main.getAccount(contact.protocol));
		// Protocols with friendly ids show the id as the title; other protocols show the contact's
		// name.
		window.setTitle(Main.checkFeature(contact.protocol, Constants.FEATURE_FRIENDLY_UIDS) ? contact.id : contact.name);
		tabs.addTab(window);
		
		// An offline contact gets a spy request only if its protocol supports spying; an online
		// contact always gets a status request.
		if(contact.status == Contact.STATUS_OFFLINE)
		{
			window.setStatus( "Offline" );
			
			if(Main.checkFeature(contact.protocol, Constants.FEATURE_SPY))
				Main.shClient.sendSpyRequest(contact.protocol, contact.id);
		}
		else
		{
			window.setStatus(null);
			Main.shClient.sendStatusRequest(contact.protocol, contact.id);
		}
		
		// For example, protocol 3 and id alice give the key 3alice. A request is sent only when
		// avatars are enabled, the protocol has buddy icons and no image is cached under that key.
		if(Main.settings.get("imAvatars").equals("true") &&
		   Main.checkFeature(contact.protocol, Constants.FEATURE_BUDDY_ICONS) &&
		   Main.ref.avatars.get(""+contact.protocol+contact.id) == null )
			Main.shClient.sendAvatarRequest(contact.protocol, contact.id, 32, 32);

		return window;
	}

	public ScreenIMWindow openConference( Conference conference )
	{
		ScreenIMWindow window;
		// Conferences are matched with eq, as contacts are, and a new conference window gets no
		// status or avatar requests.
		if( ( window = getConference( conference ) ) != null )
			return window;

		window = new ScreenIMWindow(tabs, null, conference, Main.getAccount(conference.protocol));
		window.setTitle(conference.name);
		tabs.addTab(window);
		return window;
	}

	public ScreenIMWindow getConversation( Contact _contact )
	{
		for(int i=1; i<tabs.getTabCount(); ++i)
		{
			Object o = tabs.getTab(i);
			if(o instanceof ScreenIMWindow)
			{
				ScreenIMWindow window = (ScreenIMWindow)o;
				// Conference windows have no contact and are passed over by the null check.
				if(window.getContact() != null && window.getContact().eq(_contact))
					return window;
			}
		}
		return null;
	}

	public ScreenIMWindow getConference(Conference conf)
	{
		for(int i=1; i<tabs.getTabCount(); ++i)
		{
			Object o = tabs.getTab(i);
			if(o instanceof ScreenIMWindow)
			{
				ScreenIMWindow window = (ScreenIMWindow)o;
				if(window.getConference() != null && window.getConference().eq(conf))
					return window;
			}
		}
		return null;
	}

	public void updateStatus(Contact contact, int oldStatus)
	{
		buddyList.updateStatus( contact, oldStatus );
		ScreenIMWindow window = getConversation(contact);
		if(window != null)
		{
			if(contact.status == Contact.STATUS_OFFLINE)
			{
				window.setStatus("Offline");
				Main.shClient.sendSpyRequest(contact.protocol, contact.id);
			}
			else
				Main.shClient.sendStatusRequest(contact.protocol, contact.id);
		}
		
		// Every conference window refreshes its participants because the changed contact may be
		// among them; tabs that are not IM windows fail the cast and are skipped.
		for(int i=1; i<tabs.getTabCount(); ++i)
		{
			try
			{
				window = (ScreenIMWindow)tabs.getTab(i);
			}
			catch(ClassCastException e)
			{
				continue;
			}
			if(window.getConference() != null)
				window.refreshParticipantsList();
		}
	}
	
	public void setTheme( String theme )
	{
		// A failure to load the named theme is only printed, while the byte array version below
		// passes its IOException to the caller.
		try
		{
			Theme.setTheme( theme );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
	
	public void setTheme( byte[] data, int offset, int length ) throws IOException
	{
		// Only the slice of length bytes that starts at offset is read.
		ByteArrayInputStream in = new ByteArrayInputStream( data, offset, length );
		Theme.setTheme( in );
	}
	
	public void setUseVirtualKeyboard( boolean useKeyboard )
	{
		TextField.useVirtualKeyboard = useKeyboard;
	}	
	
	public void connected()
	{
		buddyList.connected();
		screenServices.connected();
	}
	
	public void disconnected()
	{
		buddyList.disconnected();
		screenContactSearch.removeAllContacts();
		screenServices.disconnected();
	}
	
	public void loggedOut( Account account )
	{
		// Contacts of the logged-out protocol are removed from both the search results and the
		// buddy list, together with that account's commands.
		screenServices.loggedOut( account );
		screenContactSearch.removeContacts(account.protocol);
		buddyList.removeContacts(account.protocol);
		buddyList.removeAccountCommands(account);
	}
	
	public void loginError( Account account, String err )
	{
		Screen.showError(err);
		screenServices.loggedOut(account);
	}
	
	public void commandAction( Command cmd )
	{
		if ( cmd.equals( cmdExit ) )
		{
			// A response of 0 exits, and 0 is also the value kept when exit confirmation is turned
			// off.
			int response = 0;
			if(Main.settings.get("confirmExit").equals("true"))
				response = Screen.showQuestion(LmainConfirmExit);
			if(response == 0)
			{
				try
				{
					Main.ref.destroyApp( true );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		else if( cmd.equals( cmdSettings ) )
		{
			screenSettings.show();
		}
	}
	
	public void contactSelected(Contact contact)
	{
		// The conversation tab is shown first, then the tab folder is made current, which leaves
		// the search screen.
		openConversation(contact).show();
		showMainScreen();
	}
	
}
