/*
 * Stand-in camera device for MicroEmulator, which has no capture device: this Manager comes
 * before MicroEmulator's own on the emulator's class path. The capture:// locators give a
 * CapturePlayer; sounds are handed on to MicroEmulator's own player, as its Manager does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager
{
	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		return locator.startsWith("capture://") ? new CapturePlayer() : null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		SampledAudioPlayer player = new SampledAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
