/*
 * Holds containers of which only the current one is shown, painted and given input, below a strip
 * of tab titles. Layout gives each tab the area under the strip, less padding. The strip is
 * shifted by xOffset to keep the current tab within TABS_MARGIN of the edges. Key events go first
 * to the current tab, then to the key listener, and only then move between tabs. Pointer presses
 * and drags go straight to the current tab, and list and selection changes are made under
 * Widget.mutex.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Widget that handles tabbed component which can be used to switch between
 * components using the tab. The tabs should have a title. 
 */
public class TabFolder extends Container {
	private static final int TABS_MARGIN = 20;
	/**
	 * Horizontal shift of the tab strip. It is added to the positions from getOffset both when
	 * painting and when hit-testing taps.
	 */
	private int xOffset = TABS_MARGIN;
	private Vector tabs = new Vector(); //vector of children components
	private int currentIndex; //Index of the current tab
	private Container current;
	private int tabHeight;
	private Image bgImage = null;
	int bgColor = -1;

	public TabFolder(Container parent) {
		super(parent);
	}

	protected void viewPortSizeChanged(int vXSize, int vYSize) {
		xSize = vXSize;
		ySize = vYSize;
		// Tab height is the small bold font height plus 2, at least 16. A 12-pixel font gives 16,
		// an 18-pixel font gives 20.
		tabHeight = Screen.fontSmallBold.getHeight() + 2 < 16 ? 16 :
		    		Screen.fontSmallBold.getHeight() + 2;
		int cw = vXSize - 2 * hPadding;
		int ch = vYSize - tabHeight - 2 * vPadding;
		for (int i = 0; i < tabs.size(); i++) {
			Widget w = (Widget)tabs.elementAt(i);
		    	w.viewPortSizeChanged(cw, ch);
		}
		initialized = true;
	}

	protected void setPosition(int x, int y) {
		super.setPosition(x, y);
		int cx = x + hPadding;
		int cy = y + tabHeight + vPadding;
		for (int i = 0; i < tabs.size(); i++) {
		    	Widget w = (Widget)tabs.elementAt(i);
			w.setPosition(cx, cy);
		}
	}
    	
	protected void paintComponent(Graphics g, Widget component) {
		// A partial repaint paints the current tab when it is the target; otherwise the request is
		// handed to the current tab.
		if (component == current)
	    		current.paint(g, false);
		else
			current.paintComponent(g, component);
	}

	protected void setActive(boolean active) {
		super.setActive(active);
		if (current != null)
			current.setActive(active);
	}

	protected void setVisible(boolean visible) {
		super.setVisible(visible);
		if (current != null)
		current.setVisible(visible);
	} 

	private int paintTab(Graphics g, Container comp, int x) {
		Image img;
		int textWidth = 0;

		if (comp == current) {
			g.setColor(Theme.colorTabFolderTextSelected);
			g.setFont(Screen.fontSmallBold);
			if (comp.getTitle() != null)
				textWidth = Screen.fontSmallBold.stringWidth(comp.getTitle());
			img = Theme.tabSelected;
		} else {
			if (comp.notifyAction)
				g.setColor(Theme.colorTabFolderTextNotify);
			else
				g.setColor(Theme.colorTabFolderText);
			g.setFont(Screen.fontSmall);
			if (comp.getTitle() != null)
				textWidth = Screen.fontSmall.stringWidth(comp.getTitle());
		img = Theme.tabUnselected;
		}
		// A 16-pixel image is used as a strip: an 8-pixel left cap from columns 0-7, a middle
		// tiled from column 8 in pieces of at most 48, and a right cap from columns 56-63. For
		// textWidth 100 the middle is drawn as 48, 48 and 4, then x moves back by 108 so the title
		// starts 8 pixels into the tab.
		if (img.getHeight() == 16) {
			int height = img.getHeight();
			g.drawRegion(img, 0, 0, 8, height, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			x += 8;
			for (int p = textWidth; p > 0; ) {
				int q = p > 48 ? 48 : p;
				g.drawRegion(img, 8, 0, q, height, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
				p -= q;
				x += q;
			}
			g.drawRegion(img, 56, 0, 8, height, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			x -= textWidth + 8;
		} else {
			Screen.paintSelection(g, img, x, y, textWidth + 16, tabHeight);
		}
		if (comp.getTitle() != null)
			g.drawString(comp.getTitle(), x + 8, y + tabHeight - 1, Graphics.LEFT | Graphics.BASELINE);
		// This width has to match what getOffset adds per tab (title width in the same font, plus
		// 16), or taps and scrolling would use wrong tab edges.
		return textWidth + 16;
	}

	protected void paint(Graphics g, boolean parentRepaint) {
		Container comp;
		bgColor = Theme.colorBgTabFolder;
		if (!initialized)
			return;
		g.clipRect(x, y, xSize, ySize);
		if (bgImage != null) {
			g.drawImage(bgImage, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(Theme.colorBgTabFolder);
			g.fillRect(x, y, xSize, ySize);
		}
		g.setColor(Theme.colorTabFolderSeparator);
		g.drawLine(x, y + tabHeight - 1, x + xSize, y + tabHeight - 1);
		int x = this.x + xOffset;
		for (int i = 0; i < tabs.size(); ++i) {
			comp = (Container)tabs.elementAt(i);
			x += paintTab(g, comp, x);
		}
		if (current != null)
		    	current.paint(g, true);
		Widget.screen.paintMenuBar(g, false);
	}

	protected boolean processKey(int keyCode) {
		// Moves one tab without wrapping. At either end the key is not consumed, so it can reach
		// other handlers. Key repeats use this too, so holding an arrow walks through the tabs.
		switch (keyCode) {
			case Keys.LEFT:
			    	if (currentIndex > 0) {
					setCurrent(--currentIndex);
					return true;
				}
				break;
			case Keys.RIGHT:
				if (currentIndex < tabs.size() - 1) {
				setCurrent(++currentIndex);
				return true;
			}
			break;
	    	}
		return false;
	}
    
	protected boolean callKeyPressed(int keyCode) {
		if (!active) return false;
		if (current != null)
			if (current.callKeyPressed(keyCode))
				return true;
		if (keyListener != null)
			if (keyListener.keyPressed(this, keyCode)) return true;
		return processKey(keyCode);
	}

	protected boolean callKeyReleased(int keyCode) {
		if (!active) return false;
		if (current != null)
			if (current.callKeyReleased(keyCode))
				return true;
		if (keyListener != null)
			if (keyListener.keyReleased(this, keyCode))
				return true;
		return false;
	}

	protected boolean callKeyRepeated(int keyCode) {
		if (!active) return false;
		if (current != null)
			if (current.callKeyRepeated(keyCode)) 
				return true;
		if (keyListener != null)
			if (keyListener.keyRepeated(this, keyCode))
				return true;
		return processKey(keyCode);
	}

	protected boolean callPointerReleased(int px, int py) {
		// Taps inside the content area, below the strip and within 2 pixels of the border, go to
		// the current tab.
		if (current != null && px >= x + 2 && py >= y + tabHeight &&
				px <= x + xSize - 2 && py <= y + ySize - 2)
			return current.callPointerReleased(px, py);
		int i = -1;
		Widget c = null;
		// Otherwise the rightmost tab whose shifted left edge lies left of the tap is selected.
		// With x 0, xOffset 20 and tabs 50 and 60 wide, a tap at 80 picks the second tab, a tap at
		// 30 the first, and a tap at 10 none.
		for (i = tabs.size() - 1; i >= 0; --i) {
			c = (Widget)tabs.elementAt(i);
			int x = getOffset(c);
			if (px > x + xOffset)
				break;
		}
		if (i != -1) {
		    setCurrent(i);
		    return true;
		}
		return false;
	}

	protected boolean callPointerPressed(int px, int py) {
		if (current != null)
			return current.callPointerPressed(px, py);
		return false;
	}

	protected boolean callPointerDragged(int px, int py) {
		if (current != null)
			return current.callPointerDragged(px, py);
		return false;
	} 

	/**
	 * Returns the left edge of comp before xOffset, summing earlier tabs as paintTab sizes them:
	 * bold font for the current tab, plain for the others, plus 16 each.
	 */
	private int getOffset(Widget comp) {
		int x = this.x;
		for (int i = 0; i < tabs.size(); ++i) {
			Widget widget = (Widget)tabs.elementAt(i);
			if (tabs.elementAt(i) == comp)
				break;
			Font font = widget == current ? Screen.fontSmallBold : Screen.fontSmall;
			String title = ((Widget)tabs.elementAt(i)).getTitle();
			int w = title == null ? 0 : font.stringWidth(title);
			x += w + 16;
		}
		return x;
	}

	public void addTab(Container tab) {
		synchronized (Widget.mutex) {
			// A tab added after layout is sized and placed here, with the same area the other tabs
			// are given.
			if (initialized) {
				tab.viewPortSizeChanged(xSize - 2 * hPadding, 
					ySize - tabHeight - 2 * vPadding);
				tab.setPosition(x + hPadding, y + tabHeight + vPadding);
			}
			tabs.addElement(tab);
			if (tabs.size() == 1) {
				setCurrent(tab);
			}
		}   
		repaint();
	}

	public void removeTab(Container widget) {
		synchronized (Widget.mutex) {
			tabs.removeElement(widget);
			// The index is kept where possible, so removing an earlier tab makes the one that
			// shifted into that slot current. The index steps back when it is past the end and
			// reaches -1 when no tabs remain.
			if (currentIndex >= tabs.size())
				currentIndex--;
			if (currentIndex == -1) {
				current = null;
				repaint();
			}
			else setCurrent(currentIndex);
		}
	}

	public void notifyAction(Container c) {
		// Marks a background tab so that its title is drawn in the notify color until setCurrent
		// selects it.
		if (c != current && !c.notifyAction) {
			c.notifyAction = true;
			repaint();
	    	}
	}

	public Widget getCurrent() {
		return current;
	}

	public int getCurrentIndex() {
	    	return currentIndex;
	}

	public Container getTab(int i) {
	    	return (Container)tabs.elementAt(i);
	}

	public void setCurrent(int i) {
		setCurrent((Container)tabs.elementAt(i));
	}

	public void setCurrent(Container c) {
		synchronized (Widget.mutex) {
			c.notifyAction = false;
			currentIndex = tabs.indexOf(c);
			// The old tab is deactivated and hidden first. The new tab is made visible or active
			// only as far as the folder itself is.
			if (current != null) {
				current.setActive(false);   
				current.setVisible(false);
			}
			current = c;
			if (visible)
				current.setVisible(true);
			if (active)
				current.setActive(true);
			int x = getOffset(current);
			int w = 16;
			if (current.getTitle() != null)
				w += Screen.fontSmallBold.stringWidth(current.getTitle());
			// Scrolls the strip so the selected tab, measured in bold, ends before the right
			// margin. With x 0, xSize 240, xOffset 20 and a 60-wide tab at 200, xOffset becomes
			// 240 - 20 - 60 - 200 - 1 = -41. The left check runs second, so it wins when a tab is
			// too wide for both margins.
			if (xOffset + x + w > xSize - TABS_MARGIN) {
				xOffset = xSize - TABS_MARGIN - w - x - 1;
			}
			if (xOffset + x < this.x + TABS_MARGIN)
				xOffset = this.x + TABS_MARGIN - x ;
		}           
		repaint();
	}
    
	public int getTabCount() {
		return tabs.size();
	}

	public boolean contains(Widget widget) {
		return tabs.contains(widget);
	}
    
	protected void loadCommands() {
		if (current != null)
			current.loadCommands();
		super.loadCommands();
	}    
}
