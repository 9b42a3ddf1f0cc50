/*
 * Lists downloadable themes and fetches the one the user picks. show remembers whichever widget
 * was current so that the back command can return to it. actionPerformed shows a busy dialog and
 * asks Main.ref for the selected theme by its id. Every item must be a ListItemTheme, because
 * actionPerformed casts the selection to that type.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Command;
import shm.mobile.shgui.List;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Widget;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.ListActionListener;
import shm.mobile.shmessenger.Main;

public class ScreenThemes extends List implements CommandListener, ListActionListener
{
	private final Command cmdBack = new Command(this, Labels.getLabel("shGUICmdBack"));
	
	private static final String LthemesDownloading = Labels.getLabel("themesDownloading");
	
	public Widget caller;
	
	public ScreenThemes( Screen _screen )
	{
		super( _screen );
		setTitle( Labels.getLabel("settingsTitle") );
		setActionListener(this);
		setBackCommand( cmdBack );
		setCommandListener( this );
	}
	
	public void commandAction( Command cmd )
	{
		if( cmd.equals( cmdBack ) )
		{
			screen.setCurrent( caller );
		}
	}
	
	public void show()
	{
		caller = screen.getCurrent();
		screen.setCurrent( this );
	}

	public void actionPerformed(int index)
	{
		ListItemTheme theme = (ListItemTheme)getSelectedItem();
		Screen.showBusyDialog(LthemesDownloading);
		Main.ref.getTheme(theme.getId());
	}
}
