/*
 * Shows one line of small-font text on a themed bar, optionally after an image. Text wider than
 * the bar is shifted by xOffset. A shared ScrollThread has the bar registered while it is visible
 * and not active; while the bar is active, the arrow keys shift the text in quarter-width steps
 * instead. setText also takes the first URL-like word of the text as a link, which is drawn
 * underlined and opened with platformRequest on select or tap.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusBar extends Widget {
	private Image img;
	private String text;
	private String link;
	private int xOffset;
	private int textWidth;
	/**
	 * One thread serves every status bar, and the static block below starts it once, when the
	 * class loads.
	 */
	private static ScrollThread scrollThread = new ScrollThread();
	int dir = 0;
    
	static {
		scrollThread.start();
	}
    	
	public StatusBar(Container parent) {
		super(parent);
		hPadding = 2;
		vPadding = 4;
	}
	    
	protected void viewPortSizeChanged(int vXSize, int vYSize) {
		xSize = vXSize;
		// Height is the small font height, at least 14, plus padding above and below. A 12-pixel
		// font gives 14 + 8 = 22.
		ySize = (Screen.fontSmall.getHeight() > 14 ? Screen.fontSmall.getHeight() : 14) + 2 * vPadding;
		initialized = true;
	}

	protected void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			xOffset = 0; dir = 1;
			scrollThread.register(this);
		} else {
			scrollThread.unregister(this);
		}
	}		
	
	/**
	 * While the bar is active it is taken off the scroll thread, and the arrow keys move the text
	 * instead.
	 */
	protected void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			scrollThread.unregister(this);
		} else {
			scrollThread.register(this);
		}
	}	

	protected void paint(Graphics g, boolean parentRepaint) {
		g.clipRect(x, y, xSize, ySize);
		Screen.paintSelection(g, Theme.statusBar, x + hPadding, y + vPadding - 2, xSize - 2 * hPadding, ySize - 2 * vPadding + 4);
		if (img != null)
			g.drawImage(img, x + 5, y + ySize / 2, Graphics.VCENTER | Graphics.LEFT);
		if (text != null) {
			int imgWidth = img != null ? img.getWidth() : 0;
			// clipRect intersects with the clip set above, so the text is confined to the area
			// right of the image, after a 10-pixel gap.
			g.clipRect(x + hPadding + imgWidth + 10, y + vPadding, xSize - 12 - 2 * hPadding - imgWidth, y + ySize);
			g.setFont(link == null ? Screen.fontSmall : Screen.fontSmallUnderlined);
			g.setColor(link == null ? Theme.colorStatusBarText : Theme.colorLinkText);
			g.drawString(text, x + hPadding + xOffset + 10 + (img != null ? img.getWidth() : 0), y + ySize - vPadding, Graphics.LEFT | Graphics.BASELINE);
		}
	}

	boolean scrollLeft() {
		if (xOffset < 0) {
			// Moves back toward the start by a quarter of the width and stops at 0. With xSize
			// 120, an offset of -40 becomes -10, then 0.
			xOffset += xSize / 4;
			if (xOffset > 0)
				xOffset = 0;
			repaint();
			return true;
		}
		return false;
	} 

	boolean scrollRight() {
		if (xOffset + textWidth > xSize - (img != null ? img.getWidth() : 0) - 12 - 2 * hPadding) {
			xOffset -= xSize / 4;
			repaint();
			return true;
		}
		return false;
	} 

	protected boolean callKeyPressed(int keyCode) {
		if ((keyCode == Keys.SELECT || keyCode == Keys.SW_SELECT) && link != null) {
			Widget.screen.platformRequest(link);
			return true;
		}

		// When the text fits, there is nothing to scroll, so the arrow keys are left to other
		// handlers.
		if (textWidth <= xSize - (img != null ? img.getWidth() : 0) - 12 - 2 * hPadding) 
			return false;

		if (keyCode == Keys.LEFT) {
			scrollLeft();
			return true;
	    }

		if (keyCode == Keys.RIGHT) {
			scrollRight();
			return true;
	    }

	    return false;
	}
	
	protected boolean callPointerReleased(int px, int py) {
		if (link != null) {
			Widget.screen.platformRequest(link);
			return true;
		}
		return false;
	}

	public void setText(String s) {
		link = null;
		s = s.replace('\n', ' ');
		s = s.replace('\r', ' ');
		text = s;
		textWidth = Screen.fontSmall.stringWidth(s);
		xOffset = 0;
		dir = 1;
		int linkSt = s.indexOf("http://");
		if (linkSt ==  -1)
			linkSt = s.indexOf("https://");
		if (linkSt ==  -1)
			linkSt = s.indexOf("www.");
		if (linkSt ==  -1) {
			linkSt = s.indexOf("wap.");
			if (linkSt > 0 && s.charAt(linkSt - 1) != ' ')
				linkSt = -1;
		}
		if (linkSt != -1) {
			s = s.substring(linkSt);
			int linkEn = s.indexOf(' ');
			if (linkEn == -1)
				linkEn = s.length();
			link = s.substring(0, linkEn);
		}	
		repaint();
	}
	
	public void setImage(Image img) {
		this.img = img;
		repaint();
	}
}
