/*
 * Shows a modal grid of 60 smileys drawn from one shared image and inserts the chosen one into the
 * attached IM window. Index i sits in column i/8 and row i%8, with each cell 20 px inside a 4 px
 * border. Keys and taps move the index, and paint scrolls the image through xOffset and yOffset so
 * the highlighted cell stays in view. setIMWindow must be called before a selection is confirmed.
 * show makes the widget modal, and close removes it and clears initialized, so nothing is painted
 * until the viewport is sized again.
 */
package shm.mobile.shmessenger.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.Keys;
import shm.mobile.shgui.Screen;
import shm.mobile.shgui.Theme;
import shm.mobile.shgui.Widget;

public class SmileySelector extends Widget
{
	private Screen screen;
	
	/**
	 * Shared by all instances and loaded once; the constructor skips loading when it is already
	 * set.
	 */
	private static Image img;
	private ScreenIMWindow screenIMWindow;

	int selected = 0;
	final int nSmileys = 60;
	
	private int xOffset, yOffset;
	private int actualXSize, actualYSize;
	
	public SmileySelector( Screen _screen )
	{
		super( _screen );

		screen = _screen;

		// load the images
		try
		{
			if( img == null )
			{
				img = Image.createImage( getClass().getResourceAsStream( "/res/img/smileySelector.png" ) );
			}
		}
		catch( Exception e ) { }
	}
	
	protected void viewPortSizeChanged( int vXSize, int vYSize )
	{
		xSize = vXSize;
		ySize = vYSize;
		
		// Four pixels of border on each side make the drawn size the image size plus 8.
		actualXSize = img.getWidth() + 8;
		actualYSize = img.getHeight() + 8;

		initialized = true;
	}
	
	protected void setPosition( int x, int y )
	{
		// When the grid is shorter than the viewport, it is pushed down so that its bottom edge
		// sits on the viewport's bottom edge.
		if(actualYSize < ySize)
			y += ySize - actualYSize;
		
		super.setPosition( x, y );
	}
	
	public void paint( Graphics g, boolean parentRepaint )
	{
		if( !initialized ) return;

		g.clipRect( x, y, xSize, ySize );
		
		// The highlight with its margin spans 24 px; if it overflows, the offsets shift by the
		// overflow and the cell position is recomputed. For example, with x at 0, xSize 120 and
		// selected 48, xx is 124, so xOffset drops by 28 and xx becomes 96.
		int xx = x + xOffset + 4 + selected/8*20, yy = y + 4 + yOffset + selected%8*20;
		// fix position if part of the selector is outside the screen
		if(xx + 24 > x + xSize)
			xOffset -= (xx+24) - x - xSize;
		if(xx - 4 < x)
			xOffset += x - (xx-4);
		if(yy + 24 > y + ySize)
			yOffset -= (yy+24) - y - ySize;
		if(yy - 4 < y)
			yOffset += y - (yy-4);
		xx = x + xOffset + 4 + selected/8*20;
		yy = y + 4 + yOffset + selected%8*20;

		Screen.paintSelection( g, Theme.bgModal, x + xOffset, y + yOffset, actualXSize, actualYSize );

		g.drawImage(img, x + 4 + xOffset, y + 4 + yOffset, Graphics.TOP | Graphics.LEFT);

		g.setColor(Theme.colorDefaultListItemText );
		g.drawRect(xx, yy, 20, 20);
		
			
		screen.paintMenuBar( g, false,
				Labels.getLabel("shGUICmdSelect"), Labels.getLabel("shGUICmdCancel") );
	}
	
	protected boolean callKeyPressed( int keyCode )
	{
		switch( keyCode )
		{
			case Keys.SK_LEFT: // left soft key
			case Keys.SELECT: // fire
			case Keys.ENTER:
			case Canvas.KEY_NUM5:
				screenIMWindow.insertSmiley(selected);
				close();
				return true;
			case Keys.SK_RIGHT: // right soft key
				close();
				return true;
	
			case Keys.UP: // up
			case Canvas.KEY_NUM2:
				--selected;
				break;
			case Keys.DOWN: // down
			case Canvas.KEY_NUM8:
				++selected;
				break;
			case Keys.LEFT: // left
			case Canvas.KEY_NUM4:
				selected -= 8;
				break;
			case Keys.RIGHT: // right
			case Canvas.KEY_NUM6:
				selected += 8;
				break;
			default:
				break;
		}
		// Wrapping works on the flat index, so up from 0 gives 59, and right from 55 gives 63,
		// which wraps to 0 rather than to the same row.
		if(selected < 0)
			selected = nSmileys - 1;
		if(selected >= nSmileys)
			selected = 0;
		
		repaint();
		return true;
	}
	
	protected boolean callPointerReleased( int px, int py )
	{
		// Cells start inside the 4 px border and move with the offsets, as paint draws them; a tap
		// on the border selects nothing.
		int cx = px - x - xOffset - 4, cy = py - y - yOffset - 4;
		// Taps below the 160 px of eight rows select nothing. For example, cx 45 and cy 30 give
		// column 2, row 1, index 17; indexes of 60 and above fall in the empty part of the last
		// column and are ignored.
		int sel = cx < 0 || cy < 0 || cy >= 160 ? -1 : (cx/20)*8 + cy/20;
		// Tapping the cell that is already highlighted confirms it, as the select key does.
		if(sel == selected)
			callKeyPressed( Keys.SELECT );
		else if(sel >= 0 && sel < nSmileys)
			selected = sel;
		
		repaint();
		return true;
	}
	
	public void show()
	{
		screen.setModal( this );
	}
	
	public void setIMWindow(ScreenIMWindow screenIMWindow)
	{
		this.screenIMWindow = screenIMWindow;
	}
	
	private void close()
	{
		initialized = false;
		screen.removeModal( this );
	}
}
