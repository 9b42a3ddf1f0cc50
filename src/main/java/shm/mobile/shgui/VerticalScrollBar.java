/*
 * Draws a 4-pixel-wide vertical scroll bar and turns pointer drags into scroll calls on its
 * Scrollable owner. A flick on release is handed to one shared background thread for inertial
 * scrolling. init must run before paint to set the geometry. Drags are throttled to one per DELAY
 * milliseconds, and a press stops the shared thread's motion under its lock.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class VerticalScrollBar {

	static final int width = 4;
	static final int DELAY = 50;
	
	private int x, y, ySize, yOffset, thumbSize;
	private int yClicked;
	private int containerHeight, containerYSize;
	private int lastSpeed;
	private Scrollable parent;
	private long lastScroll;
	
	private static InertialThread inertialThread;
	
	static {
		inertialThread = new InertialThread();
		inertialThread.start();
	}
	
	public VerticalScrollBar(Scrollable parent) {
		this.parent = parent;
	}
	
	void init(int x, int y, int ySize, int containerYSize, int containerHeight, int yOffset) {
		// Sixteen pixels are kept for the two 8-pixel end caps and added back to the thumb. For
		// example, ySize 116 with 200 of 400 pixels visible gives a thumb of 100*200/400+16 = 66.
		// containerHeight must be nonzero.
		ySize -= 16;
		this.x = x;
		this.y = y;
		this.ySize = ySize;
		this.containerHeight = containerHeight;
		this.yOffset = yOffset;
		this.containerYSize = containerYSize;
		this.thumbSize = ySize * containerYSize / containerHeight + 16;
	}
	
	void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	
	int getYOffset() {
		return yOffset;
	}

	void paint(Graphics g) {
		
		// paint empty scroll
		paintVBar(g, Theme.vScroll, x, y, ySize + 16);
		
		if (containerHeight > containerYSize)
			paintVBar(g, Theme.vScrollThumb, x, y - yOffset * ySize / containerHeight, thumbSize);
		
	}
	
	private static final void paintVBar(Graphics g, Image img, int x, int y, int ySize) {
		
		g.drawRegion(img, 0, 0, width, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		y += 8;
		int q;
		
		// The middle is drawn in slices of at most 60 pixels from source rows 8-67, so the image
		// stretches to any length. The bottom cap comes from rows 68-75.
		for (int p = ySize - 16; p > 0; p -= q) {
			q = p > 60 ? 60 : p;
			g.drawRegion(img, 0, 8, width, q, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			y += q;
		}

		g.drawRegion(img, 0, 68, width, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

	}
	
	void callPointerPressed(int px, int py) {
		yClicked = py;
		synchronized(inertialThread) {
			inertialThread.speed = 0;
		}
	}

	void callPointerDragged(int px, int py) {
		
		if (System.currentTimeMillis() < lastScroll + DELAY)
			return;
		
		lastScroll = System.currentTimeMillis();
		// Speed is 1.5 times the movement since the last accepted drag event. It is kept for use
		// on release.
		parent.scroll(lastSpeed = 3 * (py - yClicked) / 2);
		yClicked = py;
		
	}

	void callPointerReleased(int px, int py) {
		
		// Inertia starts only if the last scroll was within 200 ms. With no drag speed recorded,
		// the speed is taken from the distance to the press point.
		if (System.currentTimeMillis() < lastScroll + DELAY * 4)
			inertialThread.init(parent, lastSpeed == 0 ? 3 * (py - yClicked) / 2 : lastSpeed);
		
	}
	
}
