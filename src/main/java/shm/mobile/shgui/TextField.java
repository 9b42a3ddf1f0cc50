/*
 * Single-line text input widget that edits a StringBuffer at a cursor index and draws it scrolled
 * sideways inside an inset box, with an optional title above. Keypad input arrives through
 * InputMethodKeyboard callbacks: charChanged places or replaces a pending character and
 * charEntered commits it. processKey handles cursor movement, deletion, paste and opening the
 * native editor. Each edit recomputes the scroll offset and cursor pixel position, keeps the back
 * command in step with whether text is empty, restarts the input method and notifies the
 * TextFieldListener. viewPortSizeChanged and setPosition must run before paint draws anything.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.InputMethodListener;
import shm.mobile.shgui.event.TextFieldListener;

public class TextField extends Widget implements InputMethodListener, CommandListener {
	
	/**
	 * Shared by all text fields: on the first tap, true opens the screen's virtual keyboard and
	 * false opens the native input method.
	 */
	public static boolean useVirtualKeyboard = true;
	
	/**
	 * Resolved once at class load, so every instance shares these labels.
	 */
	private static final String LshGUICmdPaste = Labels.getLabel("shGUICmdPaste");
	private static final String LshGUICmdClear = Labels.getLabel("shGUICmdClear");
	private static final String LshGUICmdNativeInput = Labels.getLabel("shGUICmdNativeInput");
	
	/**
	 * Multiplies the bold font height in computeSize to give the text box height.
	 */
	protected int lines = 1;
	/**
	 * Character still being cycled by the input method, stored at cursorIndex before the cursor
	 * has moved past it; 0 means nothing is pending.
	 */
	protected char lastChar = 0;
	protected boolean cursor;
	/**
	 * Insertion point in text, from 0 to text.length(); a pending character sits at this index.
	 */
	protected int cursorIndex = 0;
	protected StringBuffer text = new StringBuffer();
	/**
	 * Horizontal scroll of the text in pixels, 0 or negative; computeOffsetAndCursorPosition
	 * adjusts it from its previous value rather than recomputing it from scratch.
	 */
	protected int xOffset;
	
	/**
	 * Starts at 0 and is passed as the constraints to InputMethodNative.init.
	 */
	int CONSTRAINTS_NATIVE = 0;
	/**
	 * Input method constraint applied on activation; -1 means none is set, and then the pound key
	 * and key code 19 are not swallowed.
	 */
	int CONSTRAINTS; 
	
	private Command cmdPaste = new Command(this, LshGUICmdPaste);
	private Command cmdClear = new Command(this, LshGUICmdClear);
	private Command cmdNativeInput = new Command(this, LshGUICmdNativeInput);
	private TextFieldListener listener;
	
	private boolean hasPasteCmd;
	
	/**
	 * Left edge and top of the text box, set in setPosition.
	 */
	private int bx;
	private int by;
	/**
	 * Size of the text box, set in computeSize.
	 */
	private int bxSize;
	private int bySize;
	
	/**
	 * Pixel x of the cursor, derived in computeOffsetAndCursorPosition and drawn by paint.
	 */
	private int xCursor;
		
	/**
	 * Scratch buffer for measuring text width. Keypad input stops at 500 characters, below its 512
	 * capacity; longer pasted or set text grows it.
	 */
	private char[] chars = new char[512];

	/**
	 * Set by edits that change the back command, so the next paint redraws the menu bar once and
	 * then clears it.
	 */
	private boolean paintMenuBar;

	public TextField(Container parent) {
		this(parent, null, false, false);
	}

	public TextField(Container parent, String title) {	
		this(parent, title, false, false);
	}
	
	public TextField(Container parent, String title, boolean hasPasteCmd, boolean hasCmdNativeInput) {	
		this(parent, title, hasPasteCmd, -1, hasCmdNativeInput);
	}
	
	/**
	 * A constraints value of -1 makes setActive skip InputMethodKeyboard.setMethod.
	 */
	public TextField(Container parent, String title, boolean hasPasteCmd, int constraints, boolean hasCmdNativeInput) {
		super(parent);						
		this.hPadding = 5;
		this.vPadding = 4;		
		this.title = title;
		this.hasPasteCmd = hasPasteCmd;
		if (hasPasteCmd) addMenuCommand(cmdPaste);
		if(hasCmdNativeInput) addMenuCommand(cmdNativeInput);
		
		setCommandListener(this);
		
		CONSTRAINTS = constraints;
	}

	/**
	 * Only the width comes from the viewport; the height comes from the fonts. Until this runs,
	 * paint draws nothing.
	 */
	protected void viewPortSizeChanged(int vXSize, int vYSize) {
		xSize = vXSize;
		computeSize();
		initialized = true;
	}
	
	protected void paint(Graphics g, boolean parentRepaint) {
		if (!initialized) return;
		// The caption is drawn only on a parent repaint. clipRect intersects with the current
		// clip, so the text clip below stays inside this one.
		if (title != null) {		
			if (parentRepaint) {
				g.clipRect(x + 2, y, xSize - 4, ySize);
				g.setFont(Screen.fontSmall);
				g.setColor(Theme.colorTextFieldCaption);
				g.drawString(title, x + 4, y + 3, Graphics.LEFT | Graphics.TOP);
			}
		}else
			if(!active)
				Screen.paintSelection(g, x, y, xSize, ySize);
				
		// The input box background reaches vPadding above and below the text line.
		Screen.paintSelection(g, Theme.tfInput, x + 4, by - vPadding, xSize - 8, bySize + 2 * vPadding);
		
		computeOffsetAndCursorPosition();
		g.setFont(Screen.fontSmallBold);
		g.setColor(Theme.colorTextFieldText);
        g.clipRect(bx, y, bxSize, ySize);
		g.setColor(Theme.colorTextFieldText);
		// Text is anchored at its bottom edge at by + bySize and shifted left by xOffset; the clip
		// hides what scrolls outside the box.
		g.drawString(text.toString(), bx + xOffset, by + bySize, Graphics.LEFT | Graphics.BOTTOM);
		if (cursor) {
			g.setColor(Theme.colorTextFieldCursor);
			g.drawLine(xCursor, by, xCursor, by + Screen.fontSmallBold.getHeight());
		}		
		if (paintMenuBar) {
			screen.paintMenuBar(g, parentRepaint);
			paintMenuBar = false;
		}		
	}

	/**
	 * Measures the text before the cursor and scrolls so the cursor stays visible. For bx 9,
	 * bxSize 100, xOffset 0, a measured width of 105 and a 'W' width of 8, xCursor is 114; since
	 * 122 >= 109, dx is 13, xOffset becomes -13 and xCursor 101, one 'W' inside the right edge.
	 */
	private void computeOffsetAndCursorPosition() {
		xCursor = bx;
		if (cursorIndex == 0) {
			xOffset = 0;
		} else {
			// Grows the scratch buffer to the text length once the cursor is past its capacity.
			if (cursorIndex > chars.length)
				chars = new char[text.length()];
			try {
				text.getChars(0, cursorIndex, chars, 0);
			} catch (Exception e) {}
			xCursor += Screen.fontSmallBold.charsWidth(chars, 0, cursorIndex) + xOffset;
			if (xCursor + Screen.fontSmallBold.charWidth('W') >= bx + bxSize) {
				int dx = (xCursor - bx - bxSize) + Screen.fontSmallBold.charWidth('W');
				xOffset -= dx;
				xCursor -= dx;
			} else if (xCursor < bx) {
				// Scrolls back right by half the box, never past 0. For xOffset -80 and a width of
				// 30, xCursor is -41; xOffset becomes -30 and xCursor 9, the box's left edge.
				xOffset += bxSize / 2;
				if (xOffset > 0) xOffset = 0;
				xCursor = bx + Screen.fontSmallBold.charsWidth(chars, 0, cursorIndex) + xOffset;
			}
		}
	}	
    
	/**
	 * With hPadding 5 and vPadding 4 the box is inset 9 and 8 pixels on each side; for a 14 pixel
	 * font and one line, ySize is 30 plus the title height. These margins match the ones in
	 * setPosition.
	 */
	private void computeSize() {
		bySize = Screen.fontSmallBold.getHeight() * lines;
		ySize = bySize + 2 * (4 + vPadding);
		if (title != null) ySize += Screen.fontSmall.getHeight();
		bxSize = xSize - 2 * (4 + hPadding);
	}
	
	protected void setPosition(int x, int y) {
		super.setPosition(x, y);
		bx = x + 4 + hPadding;
		by = y + 4 + vPadding;
		if (title != null) by += Screen.fontSmall.getHeight();
	}
	
	/**
	 * Activation takes over both keyboards' listeners and picks the back command: Clear when there
	 * is text, Paste when the clipboard holds text and paste is enabled, otherwise none.
	 */
	protected void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			InputMethodKeyboard.setListener(this);
			VirtualKeyboard.setListener(this);
			if(CONSTRAINTS != -1)
				InputMethodKeyboard.setMethod(CONSTRAINTS, false);
			cmdPaste.setVisible(Clipboard.text != null);
			if (text.length() > 0)
				setBackCommand(cmdClear);
			else if (Clipboard.text != null && hasPasteCmd)
				setBackCommand(cmdPaste);
			else setBackCommand(null);
			computeOffsetAndCursorPosition();
		} else {
			// Hides the cursor and releases both keyboards so keys stop reaching this field.
			cursor = false;
			InputMethodKeyboard.setListener(null);
			VirtualKeyboard.setListener(null);
		}
	}
	
	public void setCursorVisible(boolean cursor) {
		this.cursor = cursor;
		repaint();
	}
	
	/**
	 * The first change for a character inserts it; later ones overwrite the same slot, so cycling
	 * keeps one character at cursorIndex.
	 */
	public void charChanged(char c) {
		if (lastChar == 0)
			text.insert(cursorIndex, c);
		else
			text.setCharAt(cursorIndex, c);
		lastChar = c;
		setCursorVisible(false);
	}
	
	/**
	 * Commits the pending character by moving the cursor past it, and does nothing when none is
	 * pending. A length of 1 means this was the first character, so Clear becomes the back
	 * command.
	 */
	public void charEntered() {
		if (lastChar != 0) {
			lastChar = 0;
			cursorIndex++;
			computeOffsetAndCursorPosition();
			if (text.length() == 1) {
				setBackCommand(cmdClear);
				paintMenuBar = true;
			}
			InputMethodKeyboard.restart();
			if (listener != null)
				listener.textChanged(this, text.toString());
		}
	}

	/**
	 * Inserts one character at once, with no pending stage, and advances the cursor.
	 */
	public void charEntered(int c) {
		// -5 is forwarded to the key listener instead of being inserted
		if(c == Keys.SELECT) { 
			if(keyListener != null) 
				keyListener.keyPressed(this, Keys.SELECT);
			return;
		}
		if (text.length() == 0) {
			setBackCommand(cmdClear);
			paintMenuBar = true;
		}
		text.insert(cursorIndex++, (char) c);			
		computeOffsetAndCursorPosition();
		lastChar = 0;
		InputMethodKeyboard.restart();
		if (listener != null)
			listener.textChanged(this, text.toString());
	}
	
	public void textEntered(String s) {
		setText(s);
	}
	
	public String getText() {
		return text.toString();
	}
		
	/**
	 * Replaces all text, drops any pending character and moves the cursor to the end. The listener
	 * is notified even when the field is not visible.
	 */
	public void setText(String s) {
		text = new StringBuffer(s);
		if (text.length() > 0)
			setBackCommand(cmdClear);
		else if (Clipboard.text != null && hasPasteCmd)
			setBackCommand(cmdPaste);
		else setBackCommand(null);
		cursorIndex = text.length();		
		lastChar = 0;
		if (visible) {
			computeOffsetAndCursorPosition();
			if (active)
				InputMethodKeyboard.restart();
			else repaint();
		}
		if (listener != null)
			listener.textChanged(this, text.toString());
	}
	
	/**
	 * Inserts at the cursor and moves past the insertion: for "abc" with cursor 1, inserting "XY"
	 * gives "aXYbc" with cursor 3. The 500-character keypad limit does not apply here.
	 */
	public void insertText(String s) {
		text.insert(cursorIndex, s);
		if (text.length() > 0)
			setBackCommand(cmdClear);
		else if (Clipboard.text != null && hasPasteCmd)
			setBackCommand(cmdPaste);
		else setBackCommand(null);
		cursorIndex += s.length();
		computeOffsetAndCursorPosition();
		paintMenuBar = true;
		InputMethodKeyboard.restart();
		if (listener != null) {
			listener.textChanged(this, text.toString());
		}
	}
	
	public void setTitle(String s) {
		super.setTitle(s);
		computeSize();
		repaint();
	}
	
	public void setListener(TextFieldListener listener) {
		this.listener = listener;
	}	
	
	/**
	 * Returns true when the key is consumed. With empty text, left and right return false so the
	 * key can move focus; with a pending character they commit it instead of moving.
	 */
	private boolean processKey(int keyCode) {
		if( (keyCode == Canvas.KEY_POUND || keyCode == 19) && CONSTRAINTS != -1)
			return true;
		else if(keyCode == Keys.LEFT) {
			if (text.length() == 0) return false;
			if (lastChar == 0) {
				cursorIndex--;
				// The cursor wraps: left from 0 goes to the end, and right from the end goes to 0.
				if (cursorIndex < 0) cursorIndex = text.length();
				computeOffsetAndCursorPosition();
				InputMethodKeyboard.restart();
			} else {
				charEntered();
			}
			return true;
		} else if (keyCode == Keys.RIGHT) {
			if (text.length() == 0) return false;
			if (lastChar == 0) {
				cursorIndex++;
				if (cursorIndex > text.length()) cursorIndex = 0;
				computeOffsetAndCursorPosition();
				InputMethodKeyboard.restart();
			} else {
				charEntered();
			}
			return true;
		} else if (((keyCode == Keys.SK_RIGHT) && (cmdBack == cmdClear)) ||
					keyCode == Keys.CLEAR || keyCode == Keys.DELETE || keyCode == Keys.BACKSPACE) {
			// Delete the character before the cursor
			if (lastChar != 0) {
				// A pending character is committed first, so it is the one deleted.
				lastChar = 0;
				cursorIndex++;
			}
			if (cursorIndex > 0) {
				text.deleteCharAt(--cursorIndex);
				computeOffsetAndCursorPosition();
				if (listener != null)
					listener.textChanged(this, text.toString());					
			}
			// Removing the last character drops the back command, so the right soft key stops
			// deleting.
			if (text.length() == 0) {
				setBackCommand(null);
				paintMenuBar = true;
			}
			InputMethodKeyboard.restart();
			return true;
		} else if (keyCode == Keys.UP || keyCode == Keys.DOWN) {
			// Commits any pending character and falls through to return false so the key can still
			// move focus.
			charEntered();
		} else if (keyCode == Keys.SELECT || (keyCode == Keys.ENTER) || (keyCode == Keys.LF)) {
			openNativeInputMethod();
			return true;
		}else if(	(InputMethodKeyboard.keybType == InputMethodKeyboard.KEYB_FULL) && 
					(keyCode == 22) && (Clipboard.text != null)
				) {
			// Key code 22 pastes the clipboard only with a full keyboard.
			insertText(Clipboard.text);
			return true;
		} else {
			// At 500 characters keypad input is consumed and ignored.
			if (text.length() >= 500) return true;
			InputMethodKeyboard.keyPressed(keyCode);
		}					
		return false;
	}
	
	/**
	 * A key listener sees each press first and can consume it.
	 */
	protected boolean callKeyPressed(int keyCode) {
		if(keyListener != null && keyListener.keyPressed(this, keyCode)) 
			return true;
		return processKey(keyCode);
	}
	
	/**
	 * Only deletion and arrow keys repeat through processKey; other keys go to the input method's
	 * repeat handling under the same 500-character limit.
	 */
	protected boolean callKeyRepeated(int keyCode) {		
		if(keyListener != null && keyListener.keyRepeated(this, keyCode)) 
			return true;
		if (keyCode == Keys.CLEAR || keyCode == Keys.DELETE || keyCode == Keys.BACKSPACE || ((keyCode == Keys.SK_RIGHT)
					 && cmdBack == cmdClear) || keyCode == Keys.LEFT || keyCode == Keys.RIGHT || keyCode == Keys.UP || keyCode == Keys.DOWN) {
			return processKey(keyCode);
		} else {
			if (text.length() >= 500) return true;
			InputMethodKeyboard.keyRepeated(keyCode);
		}					
		return false;	
	}

    protected boolean callKeyReleased(int keyCode) {
    	if(keyListener != null && keyListener.keyReleased(this, keyCode)) 
    		return true;
		return false;
    }
    
	/**
	 * Paste is ignored if the clipboard has been emptied since the command was shown.
	 */
	public void commandAction(Command cmd) {
		if (cmd == cmdPaste && Clipboard.text != null)
			insertText(Clipboard.text);
		if(cmd == cmdNativeInput)
			openNativeInputMethod();
	}

	/**
	 * The first tap only opens an input method and leaves the cursor where it is. Later taps put
	 * the cursor before the first character whose right edge lies past px: with 8 pixel characters
	 * starting at 9 and px 20, the edges are 17 and then 25, so cursorIndex becomes 1.
	 */
	protected boolean callPointerReleased(int px, int py) {
		if(!screen.isVirtualKeyboardOpen()) {
			if(useVirtualKeyboard)
				screen.setVirtualKeyboardOpen(true);
			else
				openNativeInputMethod();
			return true;
		}
		int tmpX = bx + xOffset;
		for (int i = 0; i < text.length(); i++) {
			tmpX += Screen.fontSmallBold.charWidth(text.charAt(i));
			if (tmpX > px) {
				charEntered();
				cursorIndex = i;
				computeOffsetAndCursorPosition();
				InputMethodKeyboard.restart();
				return true;
			}
		}
		// A pending character is committed here too, before the cursor goes to the end.
		charEntered();
		cursorIndex = text.length();
		computeOffsetAndCursorPosition();
		InputMethodKeyboard.restart();
		return true;
	}
	
	/**
	 * A null title is passed as an empty string.
	 */
	public void openNativeInputMethod() {
		InputMethodNative.init(this, title == null ? "" : title, getText(), CONSTRAINTS_NATIVE);
	}	
	
}
