/*
 * Stand-in for JSR-135's VideoControl, which no served package holds: the interface with the
 * constant and methods the camera viewfinder calls. Part of the stand-in camera device (see
 * Manager): it lives on the emulator's class path, not in the MIDlet jar, so the MIDlet and the
 * capture player share one VideoControl.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
