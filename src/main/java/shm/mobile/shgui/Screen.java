package shm.mobile.shgui;

import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.KeyListener;

/**
 * A class representing the actual screen of the phone.
 */
public class Screen extends Container implements PlayerListener {

	public static final String
	LshGUICmdYes = Labels.getLabel("shGUICmdYes"),
	LshGUICmdNo = Labels.getLabel("shGUICmdNo");

	/**Value for the amount in pixels that will be scrolled per user
	 * input step. Can be modified from outer classes to accelerate
	 * scrolling.
	 **/
	public static int SCROLL_SENSITIVITY = 10;

	/**Volume level for sounds played by the GUI.
	 * 0-100 are the usual values.
	 **/
	public static int sndVolume = 100;


	/**Small font for use in the GUI.**/
	public static Font fontSmall;
	/**Small bold font for use in the GUI.**/
	public static Font fontSmallBold;
	/**Small underlined font for use in the GUI.**/
	public static Font fontSmallUnderlined;
	/**Medium font for use in the GUI.**/
	public static Font fontMedium;
	/**Medium bold font for use in the GUI.**/
	public static Font fontMediumBold;
	/**Large font for use in the GUI.**/
	public static Font fontLarge;
	/**Large bold font for use in the GUI.**/
	public static Font fontLargeBold;
	/**Font for use in the GUI for touchable texts.**/
	public static Font fontTouchable;

	/**This flag represents the theme's loading.<br>
	 * When the themeSet flag is true, the contents
	 * of the screen can be viewed, and if false the
	 * loading screen is displayed.**/
	public static boolean themeSet = false;

	/**Controls the demo mode for the GUI.<br>
	 * When set, colored guide lines are painted over the screen.
	 **/
	public static boolean demoTheme = false;

	/**The graphic display of the phone.**/
	static Display display;
	static Widget draggedWidget;

	static int menuBarHeight;
	static int buttonWidth;
	static int titleBarHeight;

	//menu's
	private static final String LshGUICmdOptions = Labels.getLabel("shGUICmdOptions"); 
	private static Menu menu;
	private static BusyDialog busyDialog;

	private static Player player;
	private static boolean playerBusy;
	private static String lastSound = "";
	private static Object playerMutex = new Object();
	private static Object repaintMutex = new Object();

	public long lastInput = System.currentTimeMillis();

	Vector cmdMenu = new Vector();
	Command cmdBack;
	KeybThread keybThread;
	Widget repaintComponent = this;
	protected static ScreenCanvas screenCanvas = null;

	private boolean popup = false;
	private String popupText = "";
	private String time = "";

	private PopupThread popupThread;
	private Widget current;
	private Widget modal;
	private int xMax; //x + xSize
	private int yMax; //y + ySize

	private Stack modals = new Stack();
	private MIDlet midlet;

	private int cx, cy, cw, ch; //clipping coordinates
	private Calendar cal = Calendar.getInstance();
	private int fontSize;
	private VirtualKeyboard vKeyb;
	private boolean vkOpen;


	/**
	 * Instantiates a new Screen object of the GUI passing the
	 * initiating MIDlet that contains the application.
	 */
	public Screen(MIDlet mid) {
		// Only one Screen may exist. Widget.screen is set before the helpers are built, and
		// getInstance() returns it.
		display = Display.getDisplay(mid);
		midlet = mid;

		if(screenCanvas != null) {
			throw new RuntimeException("Can't create more instances of class Screen.");
		} else {
			Widget.screen = this;

			screenCanvas = new ScreenCanvas(this, display, this);
			menu = new Menu(this);
			InputMethodKeyboard.init();
			new InputMethodNative();
			popupThread = new PopupThread(this);
			popupThread.start();
			keybThread = new KeybThread(this);
			keybThread.start();
			busyDialog = new BusyDialog();
			(new ClockThread(this)).start();
		}
	}

	
	/**
	 * Compute the range of font sizes that is useful for the current
	 * windows size of the canvas.
	 *
	 * @param i the new font size
	 */
	private void computeFontSize(int i) {
		fontSize = i;

		fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontSmallUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		// Level 0 guesses from the window. If more than 20 small lines fit, small becomes medium
		// and medium becomes large. Level 1 keeps the defaults, level 2 always bumps, and level 3
		// or more also bumps small to large. The large fonts never change.
		if(i > 1 || (i == 0 && ySize / fontSmall.getHeight() > 20)) {
			fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			fontSmallUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
			fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
		// In automatic mode this tests the already bumped fontSmall, so small goes to large only
		// if medium still fits more than 20 lines. Example: ySize=640 with a 14 px small font
		// gives 45 lines, so medium; an 18 px medium font gives 35, so large.
		if(i > 2 || (i == 0 && ySize / fontSmall.getHeight() > 20)) {
			fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			fontSmallUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
		}
	}


	/**
	 * Change the font size for the GUI.<br>
	 * Passing zero to the method tells the GUI to try to make a guess
	 * and the greater the number of the font size, the bigger it will be.
	 *
	 * @param fontSize the new font size
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		if(initialized) {
			viewPortSizeChanged(xSize, ySize);
		}
	}


	/**
	 * The child area starts below the title bar, if the widget has a title, and ends above the
	 * menu bar and any open virtual keyboard.
	 */
	private void computeClipSize(Widget c) {
		cx = x;
		cy = y;
		cw = xSize;
		ch = ySize - menuBarHeight;

		if(c.title != null) {
			cy += titleBarHeight;
			ch -= titleBarHeight;
		}
		if(vkOpen) {
			ch -= vKeyb.ySize;
		}
	}


	/**
	 * Order matters: fonts first, then bar sizes derived from them, then child layout, which uses
	 * those sizes through computeClipSize. initialized is set last; until then setCurrent and
	 * setModal skip layout.
	 */
	protected void viewPortSizeChanged(int width, int height) {
		synchronized(mutex) {
			x = 0;
			y = 0;
			xSize = width;
			ySize = height;
			xMax = x + width;

			if(vkOpen) {
				vKeyb.viewPortSizeChanged(xSize, ySize);
				vKeyb.setPosition(x, ySize - vKeyb.ySize);
				yMax = y + ySize - vKeyb.ySize;
			} else {
				yMax = y + ySize;
			}

			computeFontSize(fontSize);
			if(xSize > 320 || ySize > 320) {
				fontTouchable = fontLargeBold;
			} else {
				fontTouchable = fontSmallBold;
			}

			// The bar is the touch font height plus 2, but at least 16. Example: a 12 px font
			// gives 16, a 20 px font gives 22.
			menuBarHeight =
				(fontTouchable.getHeight()+2 > 16) ?
			(fontTouchable.getHeight()+2) : 16;

			// Soft key buttons, and their touch zones in callPointerReleased, are eight large bold
			// 'O's wide.
			buttonWidth = fontLargeBold.stringWidth("OOOOOOOO");
			titleBarHeight = fontMediumBold.getHeight() + 2;

			if(current != null) {
				setChildViewPortAndPosition(current);
			}
			for(int i = 0; i < modals.size(); i++) {
				Widget m = (Widget) modals.elementAt(i);
				setModalViewPortAndPostition(m);
			}
			initialized = true;
		}
	}


	private void setModalViewPortAndPostition(Widget m) {
		computeClipSize(m);
		m.viewPortSizeChanged(cw, ch);
		m.setPosition(cx, cy);
	}

	private void setChildViewPortAndPosition(Widget c) {
		computeClipSize(c);
		c.viewPortSizeChanged(cw, ch);
		c.setPosition(cx, cy);
	}

	/**
	 * With a modal present, only the modal follows the screen's active state; the current widget
	 * stays inactive.
	 */
	protected void setActive(boolean a) {
		synchronized(mutex) {
			super.setActive(a);

			if(modal != null) {
				modal.setActive(a);
			} else if(current != null) {
				current.setActive(a);
			}
		}
	}


	protected void setVirtualKeyboardOpen(boolean open) {
		// The keyboard is created on first use and then kept; relayout moves yMax up or down.
		if(vKeyb == null) {
			vKeyb = new VirtualKeyboard();
		}

		vkOpen = open;
		viewPortSizeChanged(xSize, ySize);
		vKeyb.setVisible(open);
		vKeyb.setActive(open);
		repaint();
	}


	protected boolean isVirtualKeyboardOpen() {
		return this.vkOpen;
	}


	protected void setVisible(boolean v) {
		synchronized(mutex) {
			super.setVisible(v);

			for(int i = 0; i < modals.size(); i++) {
				Widget m = (Widget) modals.elementAt(i);
				m.setVisible(v);
			}
			if(modal != null) {
				modal.setVisible(v);
			}
			if(current != null) {
				current.setVisible(v);
			}
		}
	}


	/**
	 * Set the current widget to be shown on the screen.
	 *
	 * @param c the new current widget
	 */
	public void setCurrent(Widget c) {
		synchronized(mutex) {
			if(current != null) {
				current.setActive(false);
				current.setVisible(false);
			}
			if(menu.isVisible()) {
				menu.close();
			}

			this.current = c;
			if(current != null) {
				if(initialized) {
					setChildViewPortAndPosition(current);
				}
				loadCommands();

				// The new widget is activated only when no modal covers it.
				if(visible) {
					current.setVisible(true);
				}
				if(modal == null) {
					current.setActive(true);
				}
			}
		}
		repaint();
	}

	/**
	 * Set the current modal widget to be shown over the
	 * active current widget of the current screen.
	 *
	 * @param m the new modal widget object
	 */
	public void setModal(Widget m) {
		// Modals stack. The previous modal is deactivated but stays visible, drawn beneath the
		// dimming overlay.
		synchronized(mutex) {
			if(m == null) {
				throw new NullPointerException();
			}

			if(current != null && current.active) {
				current.setActive(false);
			}
			if(modal != null) {
				modal.setActive(false);
			}

			modal = m;
			modals.push(modal);

			if(initialized) {
				setModalViewPortAndPostition(modal);
			}
			if(visible) {
				modal.setVisible(true);
			}
			if(active) {
				modal.setActive(true);
			}
		}
		repaint();
	}


	/**
	 * Any stacked modal may be removed, not just the top. Afterwards the new top, or the current
	 * widget, is activated and the clip is recomputed for partial repaints.
	 */
	public void removeModal(Widget m) {
		synchronized(mutex) {
			modals.removeElement(m);
			m.setActive(false);
			m.setVisible(false);

			if(modals.size() > 0) {
				modal = (Widget) modals.peek();
				computeClipSize(modal);
				if(active) {
					modal.setActive(true);
				}
			} else {
				modal = null;
				if(current != null) {
					computeClipSize(current);
					if(active) {
						current.setActive(true);
					}
				}
			}
		}
		repaint();
	}


	public void repaint() {
		synchronized(repaintMutex) {
			if(visible && initialized && themeSet) {
				//repaint complete Screen object
				repaintComponent = this;
				screenCanvas.repaint();
			}
		}
	}


	/**
	 * A partial repaint is only kept when nothing else is pending. An inactive widget under a
	 * modal, or a second widget while another is pending, forces a full repaint so the modal
	 * overlay and both widgets stay correct. repaintComponent == null means nothing is pending.
	 */
	protected void repaint(Widget c) {
		synchronized(repaintMutex) {
			if(!c.active && modal != null && c != modal) {
				repaint();
			} else if(repaintComponent != null) {
				if(repaintComponent == c) {
					screenCanvas.repaint();
				} else {
					repaint();
				}
			} else if(visible && initialized && themeSet) {
				repaintComponent = c;
				screenCanvas.repaint();
			}
		}
	}


	protected void paintComponent(Graphics g, Widget c) {
		if(c == vKeyb) {
			vKeyb.paint(g, false);
		} else if(modal != null) {
			if(c == modal) {
				g.setClip(x, y, xSize, ySize);
				c.paint(g, false);
			} else if(modal instanceof Container) {
				((Container) modal).paintComponent(g, c);
			}
		} else {
			g.setClip(cx, cy, cw, ch);
			if(c == current) {
				current.paint(g, false);
			} else if(current instanceof Container) {
				((Container) current).paintComponent(g, c);
			}
		}

		if(demoTheme) {
			paintDemo(g);
		}
	}

	
	/**
	 * Paint the screen or a single widget
	 * considering the visual attributes of the screen.
	 */
	public void paint(Graphics g, boolean b) {
		synchronized(mutex) {
			// Partial path: only the requested widget, and the popup that may cover it, is
			// redrawn. Clearing repaintComponent marks the request as served.
			if(repaintComponent != null && repaintComponent != this) {
				paintComponent(g, repaintComponent);
				if(popup && popupText != null) {
					paintPopup(g);
				}
				repaintComponent = null;
				return;
			}

			paintBackground(g);

			// The open keyboard takes the bottom area, so the menu bar is not drawn.
			if(vkOpen) {
				vKeyb.paint(g, b);
			} else {
				paintMenuBar(g, b);
			}

			g.setClip(x, y, xSize, ySize);

			if(current != null) {
				if(current.title != null) {
					paintTitle(g, current.title);
				}
				current.paint(g, true);
			}
			if(modal != null) {
				paintModals(g);
			}

			if(popup && popupText != null) {
				paintPopup(g);
			}
			
	}

		if(demoTheme) {
			paintDemo(g);
		}

		repaintComponent = null;
		g.setClip(x, y, xSize, ySize);
	}


	protected void paintBackground(Graphics g) {
		if(super.bgImage != null) {
			g.drawImage(super.bgImage, x + (xSize/2), y + (ySize/2), Graphics.HCENTER | Graphics.VCENTER);
		} else if(Theme.bgScreen != null) {
			g.drawImage(Theme.bgScreen, x + (xSize/2), y + (ySize/2), Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.setColor(Theme.colorBgScreen);
			g.fillRect(x, y, xSize, ySize);
		}
	}


	protected void paintTitle(Graphics g, String title) {
		g.setClip(x, y, xSize, ySize);
		g.setFont(Screen.fontMediumBold);
		g.setColor(Theme.colorBgScreenTitle);
		g.fillRect(x, y, xSize, titleBarHeight);
		g.setColor(Theme.colorScreenTitleText);
		g.drawString(title, x + (xSize/2),
				y + titleBarHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(Theme.colorTitleBarSeparator);
		// Same row as titleBarHeight - 1, the last row of the bar.
		g.drawLine(x, y + Screen.fontMediumBold.getHeight() + 1,
				x + xSize, y + Screen.fontMediumBold.getHeight() + 1);
	}


	protected void paintPopup(Graphics g) {
		g.setClip(0, 0, xSize, ySize);

		int y = fontSmall.getHeight() + 4;
		// The box sits at the top right, text width plus 8 pixels of padding on each side.
		int x = fontSmall.stringWidth(popupText) + 16;

		paintSelection(g, Theme.bgFloatingComponent, xSize-x, 0, x, y);
		g.setColor(Theme.colorFloatingComponentText);
		g.setFont(fontSmall);
		g.drawString(popupText, xSize-x+8, 2, 0);
	}


	/**
	 * Lower modals are drawn plainly, then the whole screen is dimmed with Theme.transparency,
	 * then the top modal is drawn above it.
	 */
	private void paintModals(Graphics g) {
		if(modals.size() > 0) {
			for(int i = 0; i < modals.size()-1; i++) {
				Widget comp = (Widget) modals.elementAt(i);
				g.setClip(x, y, xSize, ySize);
				if(comp.title != null) {
					paintTitle(g, comp.title);
				}
				comp.paint(g, true);
			}
		}

		g.setClip(x, y, cw, ch);
		paintSelection(g, Theme.transparency, x, y, xSize, ySize);
		if(modal != null) {
			if(modal.title != null) {
				paintTitle(g, modal.title);
			}
			modal.paint(g, true);
		}
	}


	/**
	 * This method gets the current commands associated with the screen and feeds
	 * the lsk and rsk to the real paintMenuBar method.
	 * @param g the current graphics that needs to paint the command bar.
	 * @param parentRepaint informs the parent repaint status.
	 */
	public void paintMenuBar(Graphics g, boolean parentRepaint) {
		g.setClip(x, y, xSize, ySize);
		String lsk = null, rsk = null;
		int i, visibleCmds = 0;
		Command c = null, lc = null;

		for(i = 0; i < cmdMenu.size(); i++) {
			c = (Command) cmdMenu.elementAt(i);
			if(c.visible) {
				lc = c;
				visibleCmds++;
			}
		}

		if(visibleCmds > 0) {
			// One visible command is shown on the left soft key itself; more than one shows the
			// options label. callKeyPressed uses the same count to run or open the menu, so both
			// must stay in step.
			lsk = (visibleCmds == 1) ? lc.getText() : LshGUICmdOptions;
		}
		if(cmdBack != null) {
			rsk = cmdBack.getText();
		}

		paintMenuBar(g, parentRepaint, lsk, rsk);
	}


	public void paintMenuBar(Graphics g, boolean parentRepaint, String lsk, String rsk) {
		// yMax excludes an open keyboard, so the bar sits just above it.
		g.setClip(x, yMax-menuBarHeight, xSize, menuBarHeight);
		g.setColor(Theme.colorBgScreen);
		g.fillRect(x, yMax-menuBarHeight, xSize, menuBarHeight);

		if(Theme.bgMenuBar != null) {
			int bgMenuBarWidth = Theme.bgMenuBar.getWidth();
			int bgMenuBarHeight = 
				(Theme.bgMenuBar.getHeight() > menuBarHeight) ?
			menuBarHeight : Theme.bgMenuBar.getHeight();

			// One extra tile covers the remainder. Example: xSize=240 with 64 px tiles draws 4
			// tiles, 256 pixels.
			for(int j = 0; j < (xSize / Theme.bgMenuBar.getWidth())+1; j++) {
				g.drawRegion(Theme.bgMenuBar, 0, 0,
						bgMenuBarWidth, bgMenuBarHeight,
						Sprite.TRANS_NONE, bgMenuBarWidth*j,
						yMax-menuBarHeight, Graphics.LEFT | Graphics.TOP);
			}
		}

		if(Theme.bMenuLeft != null) {
			paintSelection(g, Theme.bMenuLeft, x, yMax-menuBarHeight, buttonWidth, menuBarHeight);
		}
		if(Theme.bMenuRight != null) {
			paintSelection(g, Theme.bMenuRight, xMax-buttonWidth, yMax-menuBarHeight, buttonWidth, menuBarHeight);
		}

		g.setColor(Theme.colorScreenButtonsText);
		g.setFont(fontTouchable);

		if(lsk != null) {
			g.drawString(lsk, x+2, yMax-1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(rsk != null) {
			g.drawString(rsk, xMax-2, yMax-1, Graphics.BOTTOM | Graphics.RIGHT);
		}

		paintClock(g);
	}


	private void paintDemo(Graphics g) {
		g.setClip(0, 0, xSize, ySize);
		// Guide lines sit at 1/4, 2/4 and 3/4 of yMax, in green, blue and red.
		int k =yMax/4;
		for(int y=1; y<4; y++) {
			int c = y % 3;
			switch(c) {
			case 0: g.setColor(0xff0000);break;
			case 1: g.setColor(0x00ff00);break;
			case 2: g.setColor(0x0000ff);break;
			}
			g.drawLine(0, y*k, xMax, y*k);
		}
	}


	private void paintClock(Graphics g) {
		g.setColor(Theme.colorClockText);
		g.setFont(Screen.fontSmallBold);
		g.drawString(time, x+(xSize/2), yMax, Graphics.BOTTOM | Graphics.HCENTER);
	}


	//EVENT FORWARDING METHODS
	protected boolean callKeyReleased(int keyCode) {
		lastInput = System.currentTimeMillis();
		keybThread.pause();
		return false;
	}

	protected boolean callKeyPressed(int keyCode) {
		lastInput = System.currentTimeMillis();
		
		// The first key code from 'A' to 'z' switches keybType from 0 to 1.
		if(InputMethodKeyboard.keybType == InputMethodKeyboard.KEYB_NUMERIC && (keyCode >= 65 && keyCode <= 122)) {
			InputMethodKeyboard.keybType = InputMethodKeyboard.KEYB_FULL; //emulate typing alphanumerical
		}
		
		// Dispatch order: top modal, then the key listener, then the current widget. Soft keys
		// only act if none of them consumed the key.
		if(modal != null && modal.callKeyPressed(keyCode))
			return true;
		if(keyListener != null && keyListener.keyPressed(this, keyCode))
			return true;
		if(current != null && current.callKeyPressed(keyCode))
			return true;

		switch(keyCode) {
		//lsk
		case Keys.SK_LEFT:
			int visibleCmds = 0;
			Command c = null, lc = null;
			for(int i = 0; i < cmdMenu.size(); i++) {
				c = (Command) cmdMenu.elementAt(i);
				if(c.visible) {
					lc = c;
					visibleCmds++;
				}
			}
			if(visibleCmds > 1)
				menu.show(cmdMenu, 0, -1);
			else if(visibleCmds == 1)
				Menu.process(lc);
			break;
			//rsk
		case Keys.SK_RIGHT:
			if(cmdBack != null)
				Menu.process(cmdBack);
			break;
		}

		return false;
	}

	protected boolean callKeyRepeated(int keyCode) {
		if(modal != null && modal.callKeyRepeated(keyCode))
			return true;
		if(keyListener != null && keyListener.keyRepeated(this, keyCode)) {
			return true;
		}
		if(current != null && current.callKeyRepeated(keyCode))
			return true;

		return false;
	}

	protected boolean callPointerPressed(int px, int py) {
		lastInput = System.currentTimeMillis();
		// Cleared on each press. While set, drags and the release go straight to that widget,
		// bypassing the area checks.
		draggedWidget = null;

		// Below yMax with the keyboard open is the keyboard area.
		if(py > yMax && vkOpen) {
			return vKeyb.callPointerPressed(px, py);
		}

		if(modal != null)
			return modal.callPointerPressed(px, py);
		else if(current != null) {
			return current.callPointerPressed(px, py);
		}

		return false;
	}

	protected boolean callPointerReleased(int px, int py) {
		lastInput = System.currentTimeMillis();
		if(draggedWidget != null) {
			return draggedWidget.callPointerReleased(px, py);
		} else if(py > yMax && vkOpen) {
			return vKeyb.callPointerReleased(px, py);
		} else if(py > yMax-menuBarHeight) {
			if(px < x+buttonWidth) {
				//lsk
				return this.callKeyPressed(Keys.SK_LEFT);
			} else if(px > xMax-buttonWidth) {
				//rsk
				return this.callKeyPressed(Keys.SK_RIGHT);
			}
		} else {
			//released on center
			if(modal != null) {
				return modal.callPointerReleased(px, py);
			} else if(current != null) {
				return current.callPointerReleased(px, py);
			}
		}

		return false;
	}

	protected boolean callPointerDragged(int px, int py) {
		lastInput = System.currentTimeMillis();
		if(draggedWidget != null) {
			return draggedWidget.callPointerDragged(px, py);
		} else if(py > yMax && vkOpen) {
			return vKeyb.callPointerDragged(px, py);
		}

		if(modal != null)
			return modal.callPointerDragged(px, py);
		else if(current != null) {
			return current.callPointerDragged(px, py);
		}

		return false;
	}


	/**
	 * While a Menu is the modal, the command list is kept, so the menu still shows the commands of
	 * the widget underneath. The screen's own commands are added last.
	 */
	protected void loadCommands() {
		if(modal == null || !(modal instanceof Menu)) {
			cmdMenu.removeAllElements();
			cmdBack = null;
		}

		if(modal != null) {
			if(!(modal instanceof Menu)) {
				modal.loadCommands();
			}
		} else {
			if(current != null) {
				current.loadCommands();
			}
		}

		super.loadCommands();
	}


	void closeMenu() {
		menu.close();
	}


	/**
	 * This is the only way to obtain the instance of the
	 * super Screen object, there can be only one.
	 *
	 * @return the screen's instance
	 */
	public static Screen getInstance() {
		return Widget.screen;
	}

	
	/**
	 * Set the new key listener
	 * that listens to keyPressed and keyRepeated events
	 * that may occur in the screen.
	 *
	 * @param listener the new key listener
	 */
	public void setKeyListener(shm.mobile.shgui.event.KeyListener listener) {
		keyListener = listener;
	}


	/**
	 * Get the height of the current window of the screen.
	 */
	public int getHeight() {
		return ySize;
	}


	/**
	 * Get the width of the current window of the screen.
	 */
	public int getWidth() {
		return xSize;
	}


	/**
	 * Instantly show the screen.
	 **/
	public void show() {
		screenCanvas.show();
	}


	/**
	 * Show the popup avoiding unnecessary lines of code.<br>
	 * The manner in which it has to be used is:<br>
	 * <pre>
	 * showPopup( rs.getString(3), 2000 );
	 * </pre>
	 * If there is a popup being displayed currently, its text is
	 * replaced and its timer is restarted.
	 * The time passed to the method is the time the popup will
	 * be displayed on the screen.
	 *
	 * @param s Text to be shown in the popup.
	 * @param t Time in milliseconds that the popup will be
	 * displayed on the screen.
	 */
	public static void showPopup(String s, int t) {
		// A null text throws NullPointerException. The timer is set before the wake-up so the
		// thread reads the new duration.
		Widget.screen.popupText = s.toString();
		Widget.screen.popupThread.setTimer(t);

		if(Widget.screen.popup) {
			//popup already shown, reset its timer
			Widget.screen.popupThread.reset();
		} else {
			//show the popup
			Widget.screen.popup = true;
			Widget.screen.popupThread.wakeUp();
		}
		Widget.screen.repaint();
	}


	/**
	 * Display and show a busy dialog to the user.
	 * It can be hidden by calling hideBusyDialog().
	 **/
	public static void showBusyDialog(String dialogText) {
		busyDialog.show(dialogText);
		Widget.screen.repaint();
	}

	/**
	 * Hides the shown BusyDialog if there is a dialog displayed.
	 **/
	public static void hideBusyDialog() {
		busyDialog.hide();
	}

	/**
	 * This is the main method to show error alerts.
	 *
	 * @param s the text to show on the alert message.
	 */
	public static void showError(String s) {
		new ErrorDialog().show(s);
	}


	/**
	 * This is the main method to show info alerts.
	 *
	 * @param s the text to show on the alert message.
	 */
	public static void showInfo(String s) {
		new InfoDialog().show(s);
	}


	/**
	 * This is the main method to show question alerts.
	 * The return value represents what answer the user has chosen.
	 *
	 * @param s the text to show on the alert message.
	 **/
	public static int showQuestion(String s) {
		return new QuestionDialog().show(s);
	}


	/**
	 * Play a sound.
	 * If a sound is already playing, or the volume is zero, the request is
	 * discarded. The player is reused when the same file is played again.
	 * Only 'audio/x-wav' files are supported in this method. For other
	 * file types please create the Player manually.
	 **/
	public static void play(String fileName) {
		// playerBusy is claimed under the mutex so only one call proceeds. It is cleared by
		// playerUpdate on end, error or close, or by the catch below.
		synchronized(playerMutex) {
			if(playerBusy || sndVolume <= 0) {
				return;
			} else {
				playerBusy = true;
			}
		}

		try {
			// Replaying the same file reuses the realized player. Any other file closes it and
			// builds a new one.
			if(lastSound == null || !fileName.equals(lastSound)) {
				lastSound = fileName;
				if(player != null) {
					player.close();
				}

				player = Manager.createPlayer(Widget.screen.getClass().getResourceAsStream(fileName), "audio/x-wav");
				player.addPlayerListener(Widget.screen);
				player.realize();
			}

			VolumeControl volCtl;
			if((volCtl = (VolumeControl) player.
					getControl("VolumeControl")) != null) {
				volCtl.setLevel(sndVolume);
			}
			player.start();
		} catch(Exception e) {
			// Clearing lastSound forces a new player on the next call.
			lastSound = "";
			playerBusy = false;
			e.printStackTrace();
		}
	}


	public void playerUpdate(Player p, String s, Object et) {
		if(s.equals(PlayerListener.END_OF_MEDIA) || s.equals(PlayerListener.ERROR) ||
				s.equals(PlayerListener.CLOSED)) {
			synchronized(playerMutex) {
				playerBusy = false;
			}
		}
	}


	public boolean isCanvasShown() {
		return screenCanvas.isShown();
	}


	public Canvas getCanvas() {
		return screenCanvas;
	}


	public Widget getCurrent() {
		return current;
	}


	public void platformRequest(String url) {
		if(!url.startsWith("http://") && !url.startsWith("https")) {
			url = "http://" + url;
		}
		try {
			midlet.platformRequest(url);
		} catch(Exception e) {
			showError(e.toString());
		}
	}


	public String getTimeString() {
		return time;
	}

	
	/**
	 * Make the phone vibrate for a certain period of time.
	 * @param millis Time in milliseconds that the vibration has to last.
	 * @see flashBacklight(int millis)
	 */
	public void vibrate(int millis) {
		display.vibrate(millis);
	}

	
	/**
	 * Flash the backlight of the phone's screen.
	 * @param millis Time in milliseconds that the backlight has to last.
	 * @see vibrate(int millis)
	 */
	public void flashBacklight(int millis) {
		display.flashBacklight(millis);
	}


	/**
	 * This method paints a selection rectangle on the given area.
	 * It uses the theme's selection image.
	 * @param g Graphic to use at the moment to paint.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param xSize Width of the painted area.
	 * @param ySize Height of the painted area.
	 */
	public static void paintSelection(Graphics g, int x, int y, int xSize, int ySize) {
		paintSelection(g, Theme.selection, x, y, xSize, ySize);
	}


	/**
	 * This method paints a selection rectangle on the given area with
	 * the passed selection image given as argument.
	 * @param g Graphic to use at the moment to paint.
	 * @param img Image to use, it should be a selection set image.
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 * @param xSize Width of the painted area.
	 * @param ySize Height of the painted area.
	 */
	public static void paintSelection(Graphics g, Image img, int x, int y, int xSize, int ySize) {
		// The theme image is read as a 96x24 nine-patch: 8x8 corners at (0,0), (88,0), (0,16) and
		// (88,16), edges and fill from the 80-pixel band between. Nothing is drawn if the box lies
		// wholly above the screen top or below its bottom. Below 16 pixels wide or high, the inner
		// loops draw nothing and the corners overlap.
		if(y > Widget.screen.ySize || y+ySize < Widget.screen.y) return;

		g.drawRegion(img, 0, 0, 8, 8, Sprite.TRANS_NONE,
				x, y,
				Graphics.LEFT | Graphics.TOP);

		g.drawRegion(img, 88, 0, 8, 8, Sprite.TRANS_NONE,
				x+xSize-8, y,
				Graphics.LEFT | Graphics.TOP);

		g.drawRegion(img, 0, 16, 8, 8, Sprite.TRANS_NONE,
				x, y+ySize-8,
				Graphics.LEFT | Graphics.TOP);

		g.drawRegion(img, 88, 16, 8, 8, Sprite.TRANS_NONE,
				x+xSize-8, y+ySize-8,
				Graphics.LEFT | Graphics.TOP);

		int yPos = y+8;
		int py = ySize-16;

		// Trims the fill to the screen's top edge. Example: y=-20, ySize=100, screen.y=0 gives
		// yPos=0 and py=72, the part of the inner band from -12 to 72 that is on screen.
		if(yPos < Widget.screen.y) {
			yPos = Widget.screen.y;
			py = ySize-Widget.screen.y + y-8;
		}
		// Trims the fill so it stops at the screen's bottom edge.
		if(yPos+py > Widget.screen.ySize) {
			py = Widget.screen.ySize-yPos;
		}

		while(py > 0) {
			int xPos = x+8;

			// Spans wider than the source band are tiled in steps of at most 80. Example:
			// xSize=200 leaves 184 inner pixels, drawn as 80, 80 and 24.
			for(int px = xSize-16; px > 0; px -= (px > 80) ? 80 : px) {
				g.drawRegion(img, 8, 8, (px > 80) ? 80 : px, (py > 8) ? 8 : py, Sprite.TRANS_NONE,
						xPos, yPos,
						Graphics.LEFT | Graphics.TOP);
				xPos += (px > 80) ? 80 : px;
			}

			yPos += (py > 8) ? 8 : py;
			py -= (py > 8) ? 8 : py;
		}

		int xPos = x+8;
		for(int px = xSize-16; px > 0; px -= (px > 80) ? 80 : px) {
			g.drawRegion(img, 8, 0, (px > 80) ? 80 : px, 8, Sprite.TRANS_NONE,
					xPos, y,
					Graphics.LEFT | Graphics.TOP);

			g.drawRegion(img, 8, 16, (px > 80) ? 80 : px, 8, Sprite.TRANS_NONE,
					xPos, y+ySize-8,
					Graphics.LEFT | Graphics.TOP);

			xPos += (px > 80) ? 80 : px;
		}

		yPos = y+8;
		for(py = ySize-16; py > 0; py -= (py > 8) ? 8 : py) {
			// Left and right edge rows are only drawn where they can overlap the screen
			// vertically.
			if(yPos + 8 > Widget.screen.y && yPos < Widget.screen.ySize) {
				g.drawRegion(img, 0, 8, 8, (py > 8) ? 8 : py, Sprite.TRANS_NONE,
						x, yPos,
						Graphics.LEFT | Graphics.TOP);

				g.drawRegion(img, 88, 8, 8, (py > 8) ? 8 : py, Sprite.TRANS_NONE,
						x+xSize-8, yPos,
						Graphics.LEFT | Graphics.TOP);
			}

			yPos += (py > 8) ? 8 : py;
		}
	}


	//THREADS
	static class PopupThread extends Thread {
		int time;
		boolean reset;
		final Screen outer;

		PopupThread(Screen widget) {
			outer = widget;
			time = 2000;
		}

		public void setTimer(int timer) {
			time = timer;
		}

		public void wakeUp() {
			try {
				synchronized(this) {
					notify();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public synchronized void reset() {
			reset = true;
		}

		public void run() {
			long st;
			int tim;

			while(true) {
				try {
					// The flag is checked under the lock wakeUp takes, so its notify is not lost.
					try {
						synchronized(this) {
							if(outer.popup == false) {
								wait();
							}
						}
					} catch(Exception e) {}

					tim = time;
					st = System.currentTimeMillis();
					// Polls every 200 ms, so a reset takes effect within that time. A 2000 ms
					// popup is about ten sleeps.
					while(System.currentTimeMillis() - st < tim) {
						try {
							Thread.sleep(200);
						} catch(Exception e) {}
						if(reset) {
							break;
						}
					}

					// A reset restarts the wait with the current time value instead of hiding the
					// popup.
					if(reset) {
						reset = false;
					} else {
						outer.popup = false;
						outer.repaint();
					}
				} catch(Exception e) {
				}
			}
		}
	}


	static class ClockThread extends Thread {
		final Screen outer;

		ClockThread(Screen widget) {
			outer = widget;
		}

		public void run() {
			int lastMin = -1;
			while(true) {
				outer.cal.setTime(new Date(System.currentTimeMillis()));
				int hour = outer.cal.get(Calendar.HOUR_OF_DAY);
				int minute = outer.cal.get(Calendar.MINUTE);

				// The clock checks every 2 s but only rebuilds and repaints when the minute
				// changes. Example: 9:05 gives "09:05".
				if(minute != lastMin) {
					lastMin = minute;
					outer.time = (hour < 10 ? "0" : "") + hour + ":" +
					(minute < 10 ? "0" : "") + minute;
					outer.repaint();
				}

				try {
					Thread.sleep(2000);
				} catch(Exception e) {
				}
			}
		}
	}


	static class KeybThread extends Thread
	{
		boolean started;
		private int rate;
		int keyCode;
		final Screen outer;

		KeybThread(Screen widget) {
			outer = widget;
		}

		public synchronized void restart(int kc) {
			// Only the first keyRepeated starts a run; later ones while started leave the key and
			// rate unchanged. Key release and hideNotify stop it.
			if(!started) {
				started = true;
				keyCode = kc;
				rate = 100;
				synchronized(this) {
					notify();
				}
			}
		}

		public synchronized void pause() {
			started = false;
		}

		public void run() {
			try {
				while(true) {
					if(!started) {
						synchronized(this) {
							wait();
						}
					} else {
						synchronized(this) {
							wait(rate);
						}
					}

					if(started)
						outer.callKeyRepeated(keyCode);
					// The interval starts at 100 ms and drops by 3 per repeat until it falls to 58
					// ms.
					if(rate > 60)
						rate -= 3;
				}
			} catch(Exception e) {
			}
		}
	}


	static class ScreenCanvas extends Canvas {
		private final String LshGUIMsgLoading;
		Display display;
		private Screen screen;
		private Image imgLogo;
		final Screen outer;

		public ScreenCanvas(Screen screen, Display d, Screen s) {
			outer = screen;
			LshGUIMsgLoading = Labels.getLabel("shGUIMsgLoading");
			try {
				imgLogo = Image.createImage(getClass().getResourceAsStream("/icon.png"));
			} catch(Exception e) {
				e.printStackTrace();
			}

			display = d;
			this.screen = s;

			setFullScreenMode(true);
		}

		public void paint(Graphics g) {
			try {
				g.setClip(0, 0, getWidth(), getHeight());
				// The loading screen is shown until the screen is visible, laid out and themed.
				// The logo is then dropped.
				if(!screen.visible || !screen.initialized || !themeSet) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, getWidth(), getHeight());
					if(imgLogo != null) {
						g.drawImage(imgLogo, getWidth()/2, (getHeight()/2)-10, Graphics.HCENTER | Graphics.TOP);
					}
					g.setColor(0x4086be);
					g.setFont(Screen.fontMediumBold);
					// The centre point is shifted right by half the width of "...".
					g.drawString(LshGUIMsgLoading, (getWidth()+Screen.fontMediumBold.
							stringWidth("...")) / 2,
							(getHeight()/2)+(imgLogo == null ? 0 : imgLogo.getHeight()), Graphics.HCENTER | Graphics.TOP);
				} else {
					//paint active screen
					if(imgLogo != null) {
						imgLogo = null;
					}
					screen.paint(g, true);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void sizeChanged(int w, int h) {
			screen.viewPortSizeChanged(w, h);
			screen.repaint();
		}

		protected void showNotify() {
			// The first show lays out using the full screen canvas size. A full repaint is then
			// forced.
			if(!screen.initialized) {
				int w = super.getWidth();
				int h = super.getHeight();
				screen.viewPortSizeChanged(w, h);
			}
			screen.setVisible(true);
			screen.setActive(true);
			screen.repaintComponent = screen;
			screen.repaint();
		}

		protected void hideNotify() {
			screen.keybThread.pause();
			screen.setActive(false);
			screen.setVisible(false);
		}


		protected void keyReleased(int keyCode) {
			try {
				screen.callKeyReleased(keyCode);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void keyPressed(int keyCode) {
			try {
				screen.callKeyPressed(keyCode);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void keyRepeated(int keyCode) {
			outer.keybThread.restart(keyCode);
		}


		protected void pointerPressed(int x, int y) {
			try {
				screen.callPointerPressed(x, y);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void pointerReleased(int x, int y) {
			try {
				screen.callPointerReleased(x, y);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		protected void pointerDragged(int x, int y) {
			try {
				screen.callPointerDragged(x, y);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}


		protected void show() {
			display.setCurrent(this);
		}
	}
}
