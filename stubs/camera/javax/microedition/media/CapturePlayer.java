/*
 * Stand-in camera (see Manager): a capture player that is also its VideoControl. It draws no
 * viewfinder; a snapshot is a plain generated frame (a gradient) as JPEG, of the size asked for
 * in "width=..&height=..", else 320x240.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl
{
	private int state = UNREALIZED;
	private int displayWidth = 320, displayHeight = 240;

	public void realize()
	{
		state = REALIZED;
	}

	public void prefetch()
	{
		state = PREFETCHED;
	}

	public void start()
	{
		state = STARTED;
	}

	public void stop()
	{
		// The state becomes PREFETCHED from any state, unlike the Mobile Media API, where stop on
		// a player that is not started does nothing.
		state = PREFETCHED;
	}

	public void deallocate()
	{
		state = REALIZED;
	}

	public void close()
	{
		state = CLOSED;
	}

	public int getState()
	{
		return state;
	}

	public long setMediaTime(long now)
	{
		return 0;
	}

	public long getMediaTime()
	{
		return TIME_UNKNOWN;
	}

	public long getDuration()
	{
		return TIME_UNKNOWN;
	}

	public String getContentType()
	{
		return "video/raw";
	}

	public void setLoopCount(int count)
	{
	}

	/**
	 * The listener is dropped, so no player events are ever delivered, unlike the Mobile Media
	 * API, which reports start, stop and close.
	 */
	public void addPlayerListener(PlayerListener listener)
	{
	}

	public void removePlayerListener(PlayerListener listener)
	{
	}

	public Control[] getControls()
	{
		return new Control[] { this };
	}

	public Control getControl(String type)
	{
		return type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg)
	{
		return null;
	}

	public void setDisplayLocation(int x, int y)
	{
	}

	public void setDisplaySize(int width, int height)
	{
		displayWidth = width;
		displayHeight = height;
	}

	public void setDisplayFullScreen(boolean fullScreenMode)
	{
	}

	public void setVisible(boolean visible)
	{
	}

	public int getSourceWidth()
	{
		return 320;
	}

	public int getSourceHeight()
	{
		return 240;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public byte[] getSnapshot(String imageType) throws MediaException
	{
		int width = param(imageType, "width=", 320), height = param(imageType, "height=", 240);
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0x3070c0), width, height, new Color(0xe0c060)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Any encoding named in imageType is ignored, and the snapshot is always JPEG.
			ImageIO.write(frame, "jpeg", out);
		}
		catch (IOException e)
		{
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	private static int param(String imageType, String name, int otherwise)
	{
		int i = imageType == null ? -1 : imageType.indexOf(name);
		if (i < 0)
			return otherwise;
		int end = imageType.indexOf('&', i);
		return Integer.parseInt(imageType.substring(i + name.length(), end < 0 ? imageType.length() : end));
	}
}
