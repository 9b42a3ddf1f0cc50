/*
 * Modal panel for picking one punctuation symbol from a grid. show resets the selection to the
 * first cell and makes the panel modal. Keys move the selection, and choosing a cell by key or tap
 * sends its symbol to the InputMethodListener, calling charChanged and then charEntered, before
 * closing. viewPortSizeChanged has to run before setPosition and paint, because both use the cell
 * and grid sizes it computes.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.InputMethodListener;

public class SymbolSelector extends Widget {

	private static final String LshGUICmdSelect = Labels.getLabel("shGUICmdSelect");
	private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");
	private int height;     // Calculated selector height
	private int rows;       // Calculated matrix height
	private int cols;       // Calculated matrix width
	private char symbols[] =	{'.', ',', '\'', '?', '!', '\"', '-', '(', ')', '@', '/', ':', '_', 
				 ';', '+', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}',
				 '\\', '~', '^', '#', '|'};
	private int colSize;    // Calculated cell width
	private int rowSize;    // Calculated cell height
	private int selectedCol; // Cell currently selected with coordinates (column, row)
	private int selectedRow; // Cell currently selected with coordinates (column, row)
	private int contentX;     // X-coordinate of calculated matrix start

	private InputMethodListener listener;

	protected SymbolSelector() {
		super(Widget.screen);  
	}

	protected void viewPortSizeChanged(int vXSize, int vYSize) {
		xSize = vXSize;
		ySize = vYSize;
		colSize = Screen.fontMediumBold.charWidth('M') + 4;
		// The grid fits as many M-wide cells as the width allows and adds a row for any remainder.
		// With xSize 176 and colSize 14 that is 12 columns and, for 31 symbols, 3 rows.
		cols = (xSize - 4) / colSize;
		rows = symbols.length / cols;
		if (symbols.length % cols != 0)
			rows++;
		rowSize = Screen.fontMediumBold.getHeight() + 4;
		// The extra 10 pixels are the 5-pixel margins above and below the grid, which paint and
		// callPointerReleased also assume.
		height = rows * rowSize + 10;
		initialized = true;
	}	

	protected void setPosition(int x, int y) {
		// Centres the grid horizontally and moves the panel down so that its bottom meets the
		// bottom of the viewport.
		contentX = x + (xSize - colSize * cols) / 2;
		y += ySize - height;
		super.setPosition(x, y);
	}

	protected boolean callKeyPressed(int keyCode) {  
		if (keyListener != null)
			if (keyListener.keyPressed(this, keyCode)) return true;
		if (keyCode == Keys.SK_RIGHT) {      // Cancel
			close();
			return true;
		}                                                // Symbol select
		if (keyCode == Keys.SELECT || keyCode == Keys.SK_LEFT 
						     || keyCode == Keys.SW_SELECT || keyCode == Canvas.KEY_NUM5) {
			listener.charChanged(symbols[selectedRow * cols + selectedCol]);
			listener.charEntered();
			close();
			return true;
		}
		if (keyCode == Keys.LEFT || keyCode == Keys.SW_UP || keyCode == Canvas.KEY_NUM4) { 
			selectedCol--;
		} else if (keyCode == Keys.RIGHT || keyCode == Keys.SW_DOWN || keyCode == Canvas.KEY_NUM6) {
			selectedCol++;
		} else if (keyCode == Keys.UP || keyCode == Canvas.KEY_NUM2) {
			selectedRow--;
	    	} else if (keyCode == Keys.DOWN || keyCode == Canvas.KEY_NUM8) {
			selectedRow++;
		}
		if (selectedCol < 0) {
			selectedRow--;
			selectedCol = cols - 1;
		}
		if (selectedCol >= cols) {
			selectedCol = 0;
			selectedRow++;
		}
		if (selectedRow < 0) {
			selectedRow = rows - 1;
		}
		if (selectedRow >= rows) {
			selectedRow = 0;
		}
		// Landing on an empty cell of the last row resets the selection to the first cell. With 12
		// columns, DOWN from row 1, column 10 reaches index 34, which is past the 31 symbols.
		if (selectedRow * cols + selectedCol >= symbols.length) {
			selectedCol = 0; selectedRow = 0;
		}
		repaint();
		return true;
	} 
	
	protected boolean callPointerReleased(int px, int py) { 
		// A tap above the panel cancels it.
		if (py < y) {
			close();
			return true;
	    	}
		int col = (px - contentX) / colSize;
		int row = (py - y - 5) / rowSize;
		// Division truncates toward zero, so a tap less than one cell left of the grid still gives
		// col 0; this is why the test below also checks px.
		int i = row * cols + col;
		// Taps in the margins beside the grid hit no cell.
		if (px >= contentX && col < cols && i < symbols.length) {
			listener.charChanged(symbols[i]);
			listener.charEntered();
			close();
		}
	    	// Taps on empty cells and in the margins are still consumed.
	    	return true;
	}

	protected void paint(Graphics g, boolean parentRepaint) {
		Screen.paintSelection(g, Theme.bgModal, x, y, xSize, height);
		
		// Paint boxes representing symbol cells
		g.setColor(Theme.colorSymbolSelectorGrid);
		g.drawRect(contentX, y + 5, colSize * cols - 1, height - 11);
		g.setFont(Screen.fontMediumBold);
		for (int i = 1; i < rows; i++)
			g.drawLine(contentX, y + 5 + rowSize * i,
				   contentX + colSize * cols - 1, y + 5 + rowSize * i);
		for (int i = 1; i < cols; i++)
			g.drawLine(contentX + colSize * i, y + 5, 
				   contentX + colSize * i, y + 5 + rowSize * rows - 1);
		
		g.setColor(Theme.colorSymbolSelectorSelection);
		g.fillRect(contentX + colSize * selectedCol + 1, y + rowSize * selectedRow + 6,
			   colSize - 1, rowSize - 1);
		g.setColor(Theme.colorSymbolSelectorText);
		for (int i = 0, c = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				if (i == selectedRow) {
				} 
				g.drawChar(symbols[c], contentX + colSize * j + 
					   (colSize - Screen.fontMediumBold.charWidth(symbols[c])) / 2,
					   y + 7 + rowSize * i, 0);
		    		c++;
				// This leaves only the inner loop. Because rows is the rounded-up row count, the
				// last symbol always sits in the last row, so the outer loop ends as well.
				if (c >= symbols.length)
				    	break;
			}
		}
		Widget.screen.paintMenuBar(g, false, LshGUICmdSelect, LshGUICmdCancel);
	}

	public void close() {
		Widget.screen.removeModal(this);
	}
	
	protected void show(InputMethodListener listener) {
		selectedRow = 0;
		selectedCol = 0;
		this.listener = listener;
		Widget.screen.setModal(this);
	}

    	public void repaint() {
		super.repaint();
	}
}
