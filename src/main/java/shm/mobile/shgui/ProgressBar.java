package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * This ProgressBar can be used to show progress of something. <br>
 * You can use setMaxValue and setValue to change the displayed value.<br>
 * <hr> 
 */
public class ProgressBar extends Widget
{
	private String text = "";
	protected long maxValue = 100;
	protected long value = 0;

	public ProgressBar(Container parent, String s)
	{
		super(parent);
		this.text = s.toString();
	}

	public ProgressBar(Container parent)
	{
		super(parent);
	}

	protected void viewPortSizeChanged(int vXSize, int vYSize)
	{
		xSize = vXSize;
		computeSize();
		initialized = true;
	}

	private void computeSize()
	{
		// The height is the label font plus a 4 px gap plus 20 px for the bar.
		ySize = Screen.fontSmallBold.getHeight() + 4 + 20;
	}

	protected void paint(Graphics g, boolean parentRepaint)
	{
		if (!initialized) return;
		g.setColor(Theme.colorProgressBarText);
		if (parentRepaint)
		{
			g.setFont(Screen.fontSmall);
			g.drawString(text, x + 4, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		Screen.paintSelection(g, Theme.pBarEmpty, x + 2, y + Screen.fontSmall.getHeight() + 4, xSize - 4, 16);
		// Fill width scales value to xSize - 6. With value 50, maxValue 100 and xSize 106, this
		// gives 50 px. A maximum of 0 (no work) leaves the bar empty.
		long px = maxValue > 0 ? value * (xSize - 6) / maxValue : 0;
		int xPos = x + 3;
		// The fill is drawn in slices of at most 96 px, each taking rows 0 and 16 of
		// Theme.pBarFull for the top and bottom halves.
		while (px > 0)
		{
			int tmp = (int) (px > 96 ? 96 : px);
			g.drawRegion(Theme.pBarFull, 0, 0, tmp, 8, Sprite.TRANS_NONE, xPos, y + Screen.fontSmallBold.getHeight() + 4,
					  Graphics.LEFT | Graphics.TOP);
			g.drawRegion(Theme.pBarFull, 0, 16, tmp, 8, Sprite.TRANS_NONE, xPos, y + Screen.fontSmallBold.getHeight() + 12,
					  Graphics.LEFT | Graphics.TOP);
			px -= tmp;
			xPos += tmp;
		}
	}

	protected boolean callKeyPressed(int keyCode)
	{
		if (keyListener != null && keyListener.keyPressed(this, keyCode)) return true;
		return false;
	}

	protected boolean callKeyReleased(int keyCode)
	{
		if (keyListener != null && keyListener.keyReleased(this, keyCode)) return true;
		return false;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String s)
	{
		text = s.toString();
		if (visible) parent.repaint();
	}

	public void setMaxValue(long maxValue)
	{
		this.maxValue = maxValue;
		// A value above the new maximum is lowered to it.
		if (value > maxValue) value = maxValue;
		repaint();
	}

	public void setValue(long value)
	{
		// Out-of-range values are ignored.
		if (value < 0 || value > maxValue) return;
		this.value = value;
		repaint();
	}

	public long getValue()
	{
		return value;
	}

	public long getMaxValue()
	{
		return maxValue;
	}
}
