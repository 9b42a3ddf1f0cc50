/*
 * Lets the user pick an online status and an optional custom message, then sends them through
 * Main.shClient and stores the message in Main.settings. The combo box holds four localized
 * statuses plus a fixed fifth entry. init fills it and adds the text field only for the first
 * three entries, and itemSelected keeps that rule as the choice changes. commandAction either goes
 * back to the main screen or applies the choice, mapping combo indexes to client codes through
 * getStatus.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.ComboBox;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.Panel;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.TextField;
import shm.mobile.shgui.VerticalLayout;
import shm.mobile.shgui.event.ComboBoxActionListener;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shmessenger.Main;

public class ScreenStatusChooser extends Panel implements CommandListener, ComboBoxActionListener {
	private final Command cmdSet = new Command(this, Labels.getLabel("settingsSet")), 
			cmdCancel = new Command(this, Labels.getLabel("shGUICmdCancel"));

	private ComboBox status;
	private TextField customStatus;
	
	public ScreenStatusChooser( Screen _screen )
	{
		super( _screen, new VerticalLayout() );
		setTitle(Labels.getLabel("statusTitle"));
		init();
	}

	private void init()
	{
		setCommandListener(this);
		addMenuCommand(cmdSet);
		setBackCommand( cmdCancel );
		status = new ComboBox(this, Labels.getLabel("statusComboCaption"));
		status.addItem(Labels.getLabel("statusAvailable"));
		status.addItem(Labels.getLabel("statusBusy"));
		status.addItem(Labels.getLabel("statusAway"));
		status.addItem(Labels.getLabel("statusInvisible"));
		status.addItem("shMessenger Mobile");
		status.setActionListener(this);
		customStatus = new TextField(this, Labels.getLabel("statusCustomCaption"), true, false);
		String savedStatus = (String)Main.settings.get("customStatus");
		if(savedStatus != null)
			customStatus.setText(savedStatus);
		append(status);
		// Indexes 0 to 2 (available, busy, away) take a custom message; invisible and the fixed
		// entry do not, so the field starts hidden for them.
		if(status.getSelectedIndex() < 3)
			append(customStatus);
	}

	// maps the combo box index to the status code sent to the client
	private int getStatus()
	{
		switch(status.getSelectedIndex())
		{
		case 0:
			return 0; // available
		case 1:
			return 2; // busy
		case 2:
			return 3; // away
		case 3:
			return 1; // invisible
		default:
			// impossible
			return -1;
		}
	}
	
	public void commandAction( Command cmd )
	{
		if( cmd.equals( cmdCancel ) )
		{
			UI.ref.showMainScreen();
		}
		else if( cmd.equals( cmdSet ) )
		{
			if(Main.shClient != null)
			{
				// Index 4 sends status code 0 with a fixed message and never reaches getStatus,
				// whose default branch would give -1.
				if(status.getSelectedIndex() == 4)
					Main.shClient.setOwnStatus(0, "I'm on shMessenger Mobile http://www.mobile-im.example/");
				else
					Main.shClient.setOwnStatus(getStatus(), customStatus.getText());
			}
			// The typed message is saved even when no client exists or the fixed entry was sent,
			// so init can reload it the next time a chooser is built.
			Main.settings.put("customStatus", customStatus.getText());
			UI.ref.showMainScreen();
		}
	}

	public void itemSelected(int index) {
		if(index < 3)
		{
			// The visibility check stops the field from being appended twice when the user moves
			// among the first three entries.
			if(!customStatus.isVisible())
				append(customStatus);
		}
		else
		{
			if(customStatus.isVisible())
				remove(customStatus);
		}
	}
}
