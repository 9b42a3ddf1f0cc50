/*
 * Switches from the keyboard's symbol selector to the smiley selector when '*' is pressed or held,
 * and consumes that key; every other key and every release is reported as not handled.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shgui.InputMethodKeyboard;
import shm.mobile.shgui.event.KeyListener;

class SymbolSelectorListener implements KeyListener
{
	public boolean keyPressed( Object component, int keyCode )
	{
		if(keyCode == '*')
		{
			InputMethodKeyboard.selector.close();
			ScreenIMWindow.smileySelector.show();
			return true;
		}
		return false;
	}
	
	public boolean keyReleased( Object component, int keyCode )
	{
		return false;
	}
	
	public boolean keyRepeated( Object component, int keyCode )
	{
		return keyPressed(component, keyCode);
	}
}
