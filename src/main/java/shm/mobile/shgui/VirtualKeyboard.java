/*
 * Draws an on-screen keyboard over the lower two fifths of the viewport and turns touches into
 * characters for one static InputMethodListener. viewPortSizeChanged must run before painting or
 * hit testing, because it derives the key and gap sizes that both rely on. Presses and drags only
 * record the touched key in lastRow and lastCol and repaint it as pressed. The release acts on
 * that key and then clears it. keys holds three 26-character layouts, chosen by type and read in
 * rows of 10, 9 and 7.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.event.InputMethodListener;

public class VirtualKeyboard extends Container {

	/**
	 * Static, so every keyboard sends to the listener set last. While it is null, character keys
	 * do nothing.
	 */
	private static InputMethodListener listener;

	private static final int V_PADDING = 2;
	private static final int H_PADDING = 2;

	private int keyXSize;
	private int gapXSize;
	private int keyYSize;
	private int gapYSize;
	private int shiftXSize;
	private int letterYOffset;

	/**
	 * Row 0-3 and column of the key under the pointer, or -1 for none. They are set on press or
	 * drag and consumed on release.
	 */
	private int lastRow = -1;
	private int lastCol = -1;

	/**
	 * Toggled by shift. toUpperCase leaves digits and signs unchanged, so it only affects letters.
	 */
	private boolean capsOn;

	/**
	 * Indexes 0-9 form row 0, 10-18 row 1 and 19-25 row 2. Paint and release both rely on this
	 * order.
	 */
	private char keys[][] = {
			{ 'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a', 's', 'd',
					'f', 'g', 'h', 'j', 'k', 'l', 'z', 'x', 'c', 'v', 'b', 'n',
					'm' },
			{ '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '!', '@', '#',
					'$', '%', '^', '&', '*', '_', '(', ')', '-', '/', ',', '.',
					'?' },
			{ '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '=', '+', '"',
					'\'', '<', '>', '~', '`', '|', ':', ';', '[', ']', '{', '}',
					'?' } };

	private int type; // 0 eng, 1 signs, 2 extended

	public VirtualKeyboard() {
		super(Widget.screen);
	}

	protected void viewPortSizeChanged(int vXSize, int vYSize) {
		xSize = vXSize;
		// For example, a 320-pixel viewport gives a 128-pixel keyboard.
		ySize = vYSize * 2 / 5;

		int letterHeight = Screen.fontLargeBold.getHeight();
		int letterWidth = Screen.fontLargeBold.charWidth('W');

		// 4 - padding on both borders. A key is 4 gaps high and 3 gaps wide, so
		// 4 rows with 3 gaps between them give 19 gap units and 10 keys with 9
		// gaps give 39. Values are scaled by 100 to avoid floating point.

		gapYSize = (ySize - 4) * 100 / 19;
		keyYSize = gapYSize * 4;
		// Rounded back to pixels. With ySize 128, the scaled gap is 12400/19 = 652, so the key is
		// 2608 -> 26 and the gap 652 -> 7.
		keyYSize = keyYSize / 100 + (keyYSize % 100 > 50 ? 1 : 0);
		gapYSize = gapYSize / 100 + (gapYSize % 100 >= 50 ? 1 : 0);
		
		// If a key cannot fit the letter plus 6 pixels but the gaps can give up the difference,
		// the key grows to that size and the remaining height is split over the 3 gaps.
		if (letterHeight + 6 > keyYSize && gapYSize >= letterHeight + 6 - keyYSize) {
			keyYSize = letterHeight + 6;
			gapYSize = (ySize - 4 - 4 * keyYSize) * 100 / 3;
			gapYSize = gapYSize / 100 + (gapYSize % 100 >= 50 ? 1 : 0);
		}
		
		// Same split across the width, but the first gap value is truncated. With xSize 240:
		// 23600/39 = 605, so the key is 18 and the gap 6, which fits in 236.
		gapXSize = (xSize - 4) * 100 / 39;
		keyXSize = gapXSize * 3;
		keyXSize = keyXSize / 100 + (keyXSize % 100 > 50 ? 1 : 0);
		gapXSize = gapXSize / 100;

		if (letterWidth + 6 > keyXSize && gapXSize >= letterWidth + 6 - keyXSize) {
			keyXSize = letterWidth + 6;
			gapXSize = (xSize - 4 - 10 * keyXSize) * 100 / 9;
			gapXSize = gapXSize / 100 + (gapXSize % 100 >= 50 ? 1 : 0);
		}

		// Shift and backspace are each 1.5 keys plus half a gap. Shift, 7 keys, backspace and 8
		// gaps therefore span the same width as 10 keys and 9 gaps.
		shiftXSize = (3 * keyXSize + gapXSize) / 2;
		letterYOffset = (keyYSize - letterHeight) / 2;
	}

	protected void paintComponent(Graphics g, Widget component) {
		paint(g, true);
	}
	
	private void paintKey(Graphics g, char c, int x, int y, boolean pressed, boolean firstRow) {
		if (pressed) {
			// A pressed key is drawn taller by the menu bar height and its letter is raised by
			// that amount. This is why paint widens the clip upward.
			Screen.paintSelection(g, Theme.bgFloatingComponent, x, y - Screen.menuBarHeight, keyXSize, keyYSize + Screen.menuBarHeight);
			g.drawChar(c, x + keyXSize / 2, y + letterYOffset - Screen.menuBarHeight, Graphics.HCENTER | Graphics.TOP);
		} else {
			Screen.paintSelection(g, Theme.balloon, x, y, keyXSize, keyYSize);
			g.drawChar(c, x + keyXSize / 2, y + letterYOffset, Graphics.HCENTER | Graphics.TOP);
		}
	}

	protected void paint(Graphics g, boolean parentRepaint) {

		screen.paintMenuBar(g, false);
		g.setClip(x, y - Screen.menuBarHeight, xSize, ySize + Screen.menuBarHeight);
		g.setColor(Theme.colorBgContainer);
		g.fillRect(x, y, xSize, ySize);
		g.setFont(Screen.fontLargeBold);
		g.setColor(Theme.colorBalloonTitleText);

		// Runs on across all three letter rows, so they consume indexes 0-9, 10-18 and 19-25.
		int symbIndex = 0;
		int tmpY;
		int tmpX;

		// first row
		tmpY = y + V_PADDING;
		tmpX = x + H_PADDING;
		for (int j = 0; j < 10; j++) {
			paintKey(g, capsOn ? Character.toUpperCase(keys[type][symbIndex++]) : keys[type][symbIndex++], tmpX, tmpY, lastCol == j && lastRow == 0, true);
			tmpX += keyXSize + gapXSize;
		}

		// second row
		tmpY += keyYSize + gapYSize;
		// The second row is shifted right by half a key pitch, which callPointerPressed case 1
		// subtracts again.
		tmpX = x + H_PADDING + (gapXSize + keyXSize) / 2;
		for (int j = 0; j < 9; j++) {
			paintKey(g, capsOn ? Character.toUpperCase(keys[type][symbIndex++]) : keys[type][symbIndex++], tmpX, tmpY, lastCol == j && lastRow == 1, false);
			tmpX += keyXSize + gapXSize;
		}

		// third row
		tmpY += keyYSize + gapYSize;
		tmpX = x + H_PADDING;

		// paint big shift
		Screen.paintSelection(g, capsOn || (lastRow == 2 && lastCol == 0) ? Theme.balloonSelected : Theme.balloon, tmpX, tmpY, shiftXSize, keyYSize); // left shift
		// Seven lines outline an arrow on a grid of sixths of the key. The key stays highlighted
		// while caps is on.
		g.drawLine(tmpX + 2 * shiftXSize / 6, tmpY + 5 * keyYSize / 6, tmpX + 4 * shiftXSize / 6, tmpY + 5 * keyYSize / 6);
		g.drawLine(tmpX + 2 * shiftXSize / 6, tmpY + 5 * keyYSize / 6, tmpX + 2 * shiftXSize / 6, tmpY + 3 * keyYSize / 6);
		g.drawLine(tmpX + 2 * shiftXSize / 6, tmpY + 3 * keyYSize / 6, tmpX + 1 * shiftXSize / 6, tmpY + 3 * keyYSize / 6);
		g.drawLine(tmpX + 1 * shiftXSize / 6, tmpY + 3 * keyYSize / 6, tmpX + 3 * shiftXSize / 6, tmpY + 1 * keyYSize / 6);
		g.drawLine(tmpX + 3 * shiftXSize / 6, tmpY + 1 * keyYSize / 6, tmpX + 5 * shiftXSize / 6, tmpY + 3 * keyYSize / 6);
		g.drawLine(tmpX + 5 * shiftXSize / 6, tmpY + 3 * keyYSize / 6, tmpX + 4 * shiftXSize / 6, tmpY + 3 * keyYSize / 6);
		g.drawLine(tmpX + 4 * shiftXSize / 6, tmpY + 3 * keyYSize / 6, tmpX + 4 * shiftXSize / 6, tmpY + 5 * keyYSize / 6);

		tmpX += shiftXSize + gapXSize;

		// These keys are columns 1-7, matching hit testing where shift is column 0.
		for (int j = 0; j < 7; j++) {
			paintKey(g, capsOn ? Character.toUpperCase(keys[type][symbIndex++]) : keys[type][symbIndex++], tmpX, tmpY, lastCol == j + 1 && lastRow == 2, false);
			tmpX += keyXSize + gapXSize;
		}

		// paint big backspace
		Screen.paintSelection(g, lastRow == 2 && lastCol > 7 ? Theme.balloonSelected : Theme.balloon, tmpX, tmpY, shiftXSize, keyYSize);
		g.drawLine(tmpX + 1 * shiftXSize / 8, tmpY + 9 * keyYSize / 16, tmpX + 3 * shiftXSize / 8, tmpY + 3 * keyYSize / 8);
		g.drawLine(tmpX + 3 * shiftXSize / 8, tmpY + 3 * keyYSize / 8, tmpX + 3 * shiftXSize / 8, tmpY + 4 * keyYSize / 8);
		g.drawLine(tmpX + 3 * shiftXSize / 8, tmpY + 4 * keyYSize / 8, tmpX + 5 * shiftXSize / 8, tmpY + 4 * keyYSize / 8);
		g.drawLine(tmpX + 5 * shiftXSize / 8, tmpY + 4 * keyYSize / 8, tmpX + 5 * shiftXSize / 8, tmpY + 2 * keyYSize / 8);
		g.drawLine(tmpX + 5 * shiftXSize / 8, tmpY + 2 * keyYSize / 8, tmpX + 6 * shiftXSize / 8, tmpY + 2 * keyYSize / 8);
		g.drawLine(tmpX + 6 * shiftXSize / 8, tmpY + 2 * keyYSize / 8, tmpX + 6 * shiftXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 6 * shiftXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 3 * shiftXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 3 * shiftXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 3 * shiftXSize / 8, tmpY + 6 * keyYSize / 8);
		g.drawLine(tmpX + 3 * shiftXSize / 8, tmpY + 6 * keyYSize / 8, tmpX + 1 * shiftXSize / 8, tmpY + 9 * keyYSize / 16);

		// last row
		tmpY += keyYSize + gapYSize;
		tmpX = x + H_PADDING;
		// The 123 key spans two keys and one gap. It stays highlighted while a non-letter layout
		// is active.
		Screen.paintSelection(g, type > 0 || (lastRow == 3 && lastCol == 1) ? Theme.balloonSelected : Theme.balloon, tmpX , tmpY, 2 * (keyXSize + gapXSize) - gapXSize, keyYSize);
		g.drawString("123", tmpX + keyXSize + gapXSize / 2, tmpY + letterYOffset, Graphics.HCENTER | Graphics.TOP);
		tmpX += 2 * (gapXSize + keyXSize);
		// Unlabelled space bar, three keys and two gaps wide.
		Screen.paintSelection(g, lastRow == 3 && lastCol == 2 ? Theme.balloonSelected : Theme.balloon, tmpX, tmpY, 3 * (keyXSize + gapXSize) - gapXSize, keyYSize);

		tmpX += 3 * (keyXSize + gapXSize);
		paintKey(g, ',', tmpX, tmpY, lastCol == 3 && lastRow == 3, false);
		tmpX += keyXSize + gapXSize;
		paintKey(g, '.', tmpX, tmpY, lastCol == 4 && lastRow == 3, false);
		tmpX += keyXSize + gapXSize;
		paintKey(g, '?', tmpX, tmpY, lastCol == 5 && lastRow == 3, false);
		tmpX += keyXSize + gapXSize;

		// Done is two keys and a gap wide, so this row also totals 10 keys and 9 gaps.
		int doneXSize = 2 * keyXSize + gapXSize;

		// paint done key
		Screen.paintSelection(g, lastRow == 3 && lastCol == 6 ? Theme.balloonSelected : Theme.balloon, tmpX, tmpY, doneXSize, keyYSize);
		g.drawRect(tmpX + 3 * doneXSize / 8, tmpY + keyYSize / 8, 2 * doneXSize / 8, keyYSize / 8);
		g.drawLine(tmpX + 3 * doneXSize / 8, tmpY + 3 * keyYSize / 8, tmpX + 3 * doneXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 3 * doneXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 2 * doneXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 2 * doneXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 4 * doneXSize / 8, tmpY + 7 * keyYSize / 8);
		g.drawLine(tmpX + 4 * doneXSize / 8, tmpY + 7 * keyYSize / 8, tmpX + 6 * doneXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 6 * doneXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 5 * doneXSize / 8, tmpY + 5 * keyYSize / 8);
		g.drawLine(tmpX + 5 * doneXSize / 8, tmpY + 5 * keyYSize / 8, tmpX + 5 * doneXSize / 8, tmpY + 3 * keyYSize / 8);
		g.drawLine(tmpX + 5 * doneXSize / 8, tmpY + 3 * keyYSize / 8, tmpX + 3 * doneXSize / 8, tmpY + 3 * keyYSize / 8);
	}

	/**
	 * Hit test by key pitch. A point inside the gap after a row or a key clears the selection
	 * instead. True is returned in every case.
	 */
	protected boolean callPointerPressed(int px, int py) {
		int row, col;
		// With key 26 and gap 7, an offset of 40 gives 40 % 33 = 7 <= 26, which is row 1.
		if ((py - y - V_PADDING) % (keyYSize + gapYSize) <= keyYSize) {
			row = (py - y - V_PADDING) / (keyYSize + gapYSize);
			switch (row) {
			case 0:
				if (px - x - H_PADDING > 0 && (px - x - H_PADDING) % (keyXSize + gapXSize) <= keyXSize) {
					col = (px - x - H_PADDING) / (keyXSize + gapXSize);
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				break;
			case 1:
				if (px - x - H_PADDING - (keyXSize + gapXSize) / 2 > 0
						&& (px - x - H_PADDING - (keyXSize + gapXSize) / 2) % (keyXSize + gapXSize) <= keyXSize) {
					col = (px - x - H_PADDING - (keyXSize + gapXSize) / 2) / (keyXSize + gapXSize);
					// Anything right of the ninth key in this row hits nothing.
					if (col > 8)
						break;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				break;
			case 2:
				// Columns past 8 clamp to backspace, and column 8 accepts any position in its
				// span. A point left of the first pitch truncates toward zero and lands on shift.
				col = (px - x - H_PADDING - (keyXSize + gapXSize) / 2) / (keyXSize + gapXSize);
				if (col > 8)
					col = 8;
				if (col == 8 || (px - x - H_PADDING - (keyXSize + gapXSize) / 2) % (keyXSize + gapXSize) <= keyXSize) {
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				break;
			case 3:
				int tmpX = x + H_PADDING;
				// 123
				if (px > tmpX && px < (tmpX += 2 * keyXSize + gapXSize)) {
					col = 1;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				// space
				tmpX += gapXSize;
				if (px > tmpX && px < (tmpX += 3 * keyXSize + 2 * gapXSize)) {
					col = 2;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				tmpX += gapXSize;
				// ,
				if (px > tmpX && px < (tmpX += keyXSize)) {
					col = 3;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				tmpX += gapXSize;
				// .
				if (px > tmpX && px < (tmpX += keyXSize)) {
					col = 4;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				tmpX += gapXSize;
				// ?
				if (px > tmpX && px < (tmpX += keyXSize)) {
					col = 5;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}

				// done
				tmpX += gapXSize;
				if (px > tmpX && px < (tmpX += 2 * keyXSize + gapXSize)) {
					col = 6;
					if (col != lastCol || row != lastRow) {
						lastRow = row;
						lastCol = col;
						repaint();
					}
					return true;
				}
				break;
			}
		}
		// A point off every key clears the pressed key, so dragging away cancels the press.
		lastCol = lastRow = -1;
		repaint();
		return true;
	}

	/**
	 * Done is handled before the -1 check. The finally block clears the pressed key and repaints
	 * on every path. False is returned only when no key was pressed.
	 */
	protected boolean callPointerReleased(int px, int py) {

		try {
			if (lastRow == 3 && lastCol == 6) {
				screen.setVirtualKeyboardOpen(false);
				return true;
			}
	
			if (lastCol == -1 || lastRow == -1)
				return false;
	
			switch (lastRow) {
			case 0:
				if (listener != null)
					listener.charEntered(capsOn ? Character.toUpperCase(keys[type][lastCol]) : keys[type][lastCol]);
				break;
			case 1:
				if (listener != null)
					listener.charEntered(capsOn ? Character.toUpperCase(keys[type][10 + lastCol]) : keys[type][10 + lastCol]);
				break;
			case 2:
				if (lastCol == 0) {
					capsOn = !capsOn;
					
					// In a non-letter layout, shift also flips between layouts 1 and 2.
					if (type > 0) {
						if (type == 1)
							type = 2;
						else 
							type = 1;
					}
					
				} else if (lastCol == 8) {
					if (listener != null)
						listener.charEntered(Keys.SELECT);
				} else {
					if (listener != null)
						listener.charEntered(capsOn ? Character.toUpperCase(keys[type][18 + lastCol]) : keys[type][18 + lastCol]);
				}
				break;
			case 3:
				switch (lastCol) {
				// Switches between letters and layout 1 and always turns caps off.
				case 1:
					if (type == 0)
						type = 1;
					else
						type = 0;
					capsOn = false;
					break;
				case 2:
					if (listener != null)
						listener.charEntered(' ');
					break;
				case 3:
					if (listener != null)
						listener.charEntered(',');
					break;
				case 4:
					if (listener != null)
						listener.charEntered('.');
					break;
				case 5:
					if (listener != null)
						listener.charEntered('?');
					break;
				}
				break;
			}

		} finally {
			lastRow = lastCol = -1;
			repaint();
		}

		return true;
	}

	protected boolean callPointerDragged(int px, int py) {
		// Dragging reuses the press hit test, so the highlight follows the finger and the release
		// acts on the last key under it.
		return callPointerPressed(px, py);
	}

	public static void setListener(InputMethodListener listener) {
		VirtualKeyboard.listener = listener;
	}
	
}
