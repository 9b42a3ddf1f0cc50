/*
 * Lays out and draws a block of wrapped text mixed with inline images, and turns URLs in appended
 * text into links that can be selected and opened through the platform. Content is kept as an
 * ordered list of TextItem and ImageItem entries. rewrap, wrapText and wrapImage give each entry a
 * line and an x position, and mark soft breaks inside the text buffers. computeSize turns the line
 * count into a height, and paint uses the stored positions to draw only entries that meet the
 * clip. Until viewPortSizeChanged has run once, appended content is stored but not positioned, and
 * no size change is reported to the parent.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label extends Widget
{
	/**
	 * Number of wrapped lines used so far; rewrap resets it to 1 and each forced or explicit break
	 * adds one.
	 */
	private int lines = 1;
	private int lineHeight;
	/**
	 * The height given by setLineHeight; 0 means the font's height.
	 */
	private int customLineHeight;
	/**
	 * All content in display order, holding TextItem and ImageItem objects.
	 */
	private Vector items;
	/**
	 * Only the link TextItems, in the same order as in items; selectedLinkIndex indexes this list.
	 */
	private Vector links;
	private int lineSpacing = 0;
	private TextItem selectedLink;
	private int selectedLinkIndex = -1;
	private int yMinSize;
	private int xMinSize;
	/**
	 * Pen position after the last laid-out item; wrapText and wrapImage advance this same Point,
	 * so appends after initialization continue where layout stopped.
	 */
	private Point lastOffset;

	/**
	 * One run of text whose sb carries layout markers: a '\0' replaces a space chosen as a line
	 * break and a '\1' is an inserted break, and both are undone on the next wrap.
	 */
	class TextItem
	{
		StringBuffer sb;
		/**
		 * xPos is where the first line starts; yPos is the top of the first line and yFinal the
		 * bottom of the last, both relative to the label top without vertical padding.
		 */
		int xPos;
		int yPos;
		int yFinal;
		/**
		 * -1 means the theme label color is used.
		 */
		int color = -1;
		boolean isLink;
	}

	class ImageItem
	{
		Image img;
		String attachment;
		int xPos;
		int yPos;
	}

	public Label( Container parent )
	{
		super( parent );
		items = new Vector();
		links = new Vector();
		lastOffset = new Point( 0, 0 );
		// Wrapping reserves 2 * hPadding of the width, one padding on each side.
		hPadding = 4;
	}

	protected void viewPortSizeChanged( int vXSize, int vYSize )
	{
		synchronized( mutex )
		{
			xSize = vXSize;
			// A height given through setLineHeight wins over the font's height.
			lineHeight = customLineHeight > 0 ? customLineHeight : Screen.fontSmall.getHeight();
			// Wrap before sizing, since computeSize reads the line count that rewrap produces.
			rewrap();
			computeSize();
			// From here on, append, remove and the setters lay out incrementally and report size
			// changes to the parent.
			initialized = true;
		}
	}

	/**
	 * Returns true only when the height changed, which callers use to decide whether to notify the
	 * parent; widths of 16 or less leave the size untouched.
	 */
	private boolean computeSize()
	{
		synchronized( mutex )
		{
			int lastYSize = ySize;
			if( xSize <= 16 )
			{
				return false;
			}
			// Example with vPadding 2: 3 lines of height 12 and no spacing give 3 * 12 + 4 = 40;
			// the minimum sizes below can only raise the result.
			ySize = lines * ( lineHeight + lineSpacing ) + 2 * vPadding;
			if( yMinSize > ySize )
			{
				ySize = yMinSize;
			}
			if( xMinSize > xSize )
			{
				xSize = xMinSize;
			}
			return lastYSize != ySize;
		}
	}

	/**
	 * Lays out every item again from the top left and leaves lastOffset at the end of the last
	 * item; below a width of 16 nothing is positioned and the count stays at one line.
	 */
	public void rewrap()
	{
		lines = 1;
		if( xSize < 16 )
		{
			return;
		}
		Point offset = new Point( 0, 0 );
		for( int i = 0; i < items.size(); ++i )
		{
			if( items.elementAt( i ) instanceof TextItem )
			{
				TextItem item = ( TextItem )items.elementAt( i );
				item.yPos = ( lines - 1 ) * lineHeight;
				item.xPos = offset.x;
				wrapText( item, offset, item.isLink ? Screen.fontSmallUnderlined : Screen.fontSmall );
				// Bottom of the line the item ends on, used by paint and by pointer hit tests.
				item.yFinal = lines * lineHeight;
			}
			else if( items.elementAt( i ) instanceof ImageItem )
			{
				ImageItem item = ( ImageItem )items.elementAt( i );
				item.yPos = ( lines - 1 ) * lineHeight;
				item.xPos = offset.x;
				wrapImage( item, offset );
			}
		}
		lastOffset = offset;
	}

	/**
	 * Measures character widths and marks breaks in place; offset.x ends as the width used on the
	 * last line.
	 */
	private void wrapText( TextItem item, Point offset, Font font )
	{
		if( xSize < 16 )
		{
			return;
		}
		StringBuffer sb = item.sb;
		item.yPos = ( lines - 1 ) * lineHeight;
		item.xPos = offset.x;
		int i = -1;
		int lastBreakable = -1;
		// With hPadding 4 on an empty line, a width of 100 leaves 92 for characters.
		int currentTextSize = offset.x + 2 * hPadding;
		while( ++i < sb.length() ) // for each character
		{
			char currentChar = sb.charAt( i );
			// Markers from an earlier wrap are undone here so the text can be wrapped again at a
			// new width.
			if( currentChar == 0 )
			{
				sb.setCharAt( i, ' ' );
				currentChar = ' ';
			}
			else if( currentChar == '\1' )
			{
				sb.deleteCharAt( i );
				currentChar = sb.charAt( i );
			}
			if( currentChar == ' ' )
			{
				lastBreakable = i;
			}
			else if( currentChar == '\n' )
			{
				// Line terminator
				lastBreakable = -1;
				offset.x = 0;
				++lines;
				currentTextSize = 2 * hPadding;
				continue;
			}
			currentTextSize += font.charWidth( currentChar );
			if( currentTextSize > xSize )
			{
				// Change line
				if( lastBreakable == -1 ) // We have to separate inside a word
				{
					// No space seen yet and the line already holds earlier content, so a '\1' at
					// the start moves the whole item to the next line and measuring restarts after
					// it.
					if( offset.x != 0 ) // Separation not at line start
					{
						sb.insert( 0, '\1' );
						i = 0;
					}
					else
						// Break in the word
					{
						// The word alone is wider than the line, so a '\1' goes before the
						// overflowing character, which is then measured again on the new line.
						sb.insert( i, '\1' );
					}
				}
				else
					// lastBreakable != -1
				{
					// The last space becomes '\0' and measuring resumes with the character after
					// it.
					sb.setCharAt( lastBreakable, '\0' );
					i = lastBreakable;
				}
				currentTextSize = 2 * hPadding;
				lastBreakable = -1;
				offset.x = 0;
				++lines;
			}
		}
		offset.x = currentTextSize - 2 * hPadding; // width used on the last line
	}

	private void wrapImage( ImageItem item, Point offset )
	{
		Image img = item.img;
		// Example: width 100, padding 4, pen at 60 and a 40 pixel image give 60 + 40 + 8 = 108, so
		// the image starts a new line.
		if( offset.x + img.getWidth() + hPadding * 2 > xSize )
		{
			++lines;
			offset.x = 0;
		}
		item.yPos = ( lines - 1 ) * lineHeight;
		item.xPos = offset.x;
		// A one pixel gap separates an image from what follows.
		offset.x += img.getWidth() + 1;
	}

	/**
	 * Draws the text chunk by chunk, cutting at '\n', '\0' and '\1'; the cut character is not
	 * drawn, and each cut moves down one line to x 0.
	 */
	private void drawText( Graphics g, TextItem item, Point offset )
	{
		Font font = item.isLink ? Screen.fontSmallUnderlined : Screen.fontSmall;
		g.setFont( font );
		StringBuffer sb = item.sb;
		int startIndex = 0;
		char[] c = null;
		int parentY = g.getClipY();
		int parentYMax = parentY + g.getClipHeight();
		for( int i = 0; i < sb.length(); ++i )
		{
			if( ( sb.charAt( i ) == '\n' ) || ( sb.charAt( i ) == '\0' ) || ( sb.charAt( i ) == '\1' ) )
			{
				// length == startIndex if starts with '\n'
				c = new char[ i - startIndex ];
				sb.getChars( startIndex, i, c, 0 );
				// A chunk below the clip ends the item, since later chunks lie lower still.
				if( offset.y >= parentYMax )
				{
					return;
				}
				if( offset.y + lineHeight > parentY )
				{
					// The highlight goes under the text, and only while the label is active.
					if( ( item == selectedLink ) && active )
					{
						g.setColor( Theme.colorLinkSelection );
						g.fillRect( x + offset.x + hPadding, offset.y, font.charsWidth( c, 0, c.length ), lineHeight );
					}
					if( item.isLink )
					{
						g.setColor( Theme.colorLinkText );
					}
					else
					{
						g.setColor( item.color != -1 ? item.color : Theme.colorLabelText );
					}
					g.drawChars( c, 0, c.length, x + offset.x + hPadding, offset.y + lineHeight, Graphics.BOTTOM | Graphics.LEFT );
				}
				offset.y += lineHeight + lineSpacing;
				offset.x = 0;
				startIndex = i + 1;
			}
		}
		// The tail after the last cut stays on the current line and advances offset.x by its
		// width.
		if( startIndex < sb.length() )
		{
			c = new char[ sb.length() - startIndex ];
			sb.getChars( startIndex, sb.length(), c, 0 );
			if( ( offset.y < parentYMax ) && ( offset.y + lineHeight > parentY ) )
			{
				if( ( item == selectedLink ) && active )
				{
					g.setColor( Theme.colorLinkSelection );
					g.fillRect( x + offset.x + hPadding, offset.y, font.charsWidth( c, 0, c.length ), lineHeight );
				}
				if( item.isLink )
				{
					g.setColor( Theme.colorLinkText );
				}
				else
				{
					g.setColor( item.color >= 0 ? item.color : Theme.colorLabelText );
				}
				g.drawChars( c, 0, c.length, x + offset.x + hPadding, offset.y + lineHeight, Graphics.BOTTOM | Graphics.LEFT );
			}
			offset.x += font.charsWidth( c, 0, c.length );
		}
	}

	private void drawImage( Graphics g, ImageItem item, Point offset )
	{
		Image img = item.img;
		g.drawImage( img, x + offset.x + hPadding, offset.y + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT );
		offset.x += img.getWidth()+1;
	}

	public void paint( Graphics g, boolean parentRepaint )
	{
		// Don't paint if not initialized
		if( !initialized )
		{
			return;
		}
		int cy = g.getClipY();
		int cYMax = g.getClipY() + g.getClipHeight();
		Point offset = new Point( 0, y + vPadding );
		// offset is reset from each item's stored position, so the changes drawText makes to it do
		// not carry over to the next item.
		for( int i = 0; ( i < items.size() && ( offset.y <= cYMax ) ); ++i )
		{
			Object o = items.elementAt( i );
			if( o instanceof TextItem )
			{
				TextItem item = ( TextItem )o;
				// If not clipped
				if( ( y + item.yFinal >= cy ) && ( y + item.yPos < cYMax )  )
				{
					offset.x = item.xPos;
					offset.y = y + vPadding + item.yPos;
					drawText( g, item, offset );
				}
			}
			else if( o instanceof ImageItem )
			{
				ImageItem item = ( ImageItem )o;
				// Images have no yFinal, so their extent comes from the image height.
				if( ( y + item.yPos + item.img.getHeight() >= cy ) && ( y + item.yPos < cYMax ) )
				{
					offset.x = item.xPos;
					offset.y = y + vPadding + item.yPos;
					drawImage( g, item, offset );
				}
			}
		}
	}

	/**
	 * Key listeners get the key first; up and down step through links and select opens the
	 * selected one.
	 */
	protected boolean callKeyPressed( int keyCode )
	{
		if( ( keyListener != null ) && keyListener.keyPressed( this, keyCode ) )
		{
			return true;
		}
		else if( ( ( keyCode == Keys.UP ) ) || ( keyCode == Keys.SW_UP ) )
		{
			if( selectedLinkIndex <= 0 )
			{
				return false;
			}
			TextItem link = ( TextItem )links.elementAt( --selectedLinkIndex );
			if( y + link.yPos >= y )
			{
				selectedLink = link;
				parent.repaint();
				return true;
			}
		}
		else if( ( keyCode == Keys.DOWN ) || ( keyCode == Keys.SW_DOWN ) )
		{
			if( selectedLinkIndex >= links.size() - 1 )
			{
				return false;
			}
			TextItem link = ( TextItem )links.elementAt( ++selectedLinkIndex );
			if( y + link.yPos < y + ySize )
			{
				selectedLink = link;
				parent.repaint();
				return true;
			}
		}
		else if( ( ( keyCode == Keys.SELECT ) || ( keyCode == Keys.SW_SELECT ) ) )
		{
			if( selectedLink != null )
			{
				// Layout markers are stripped so the URL matches the appended text.
				StringBuffer sb = new StringBuffer( selectedLink.sb.toString() );
				for( int i=sb.length()-1;i>=0;i-- )
				{
					char c=sb.charAt(i);
					if( c == '\0' || c == '\1' ) sb.deleteCharAt( i );
				}
				String url = sb.toString();
				if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
				{
					url = new StringBuffer( "http://" ).append( url ).toString();
				}
				screen.platformRequest( url );
				return false;
			}
		}
		return false;
	}

	protected boolean callKeyReleased( int keyCode )
	{
		if( ( keyListener != null ) && keyListener.keyReleased( this, keyCode ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Scans from the last item; a hit lies right of the link's start, left of the label's right
	 * edge and between the link's top and bottom.
	 */
	protected boolean callPointerReleased( int px, int py )
	{
		for( int i = items.size() - 1; i >= 0; --i )
		{
			Object o = items.elementAt( i );
			if( o instanceof TextItem )
			{
				TextItem link = ( TextItem )o;
				if( link.isLink && ( px > x + link.xPos ) && ( px < x + xSize ) && ( py > y + link.yPos ) && ( py < y + link.yFinal ) )
				{
					// Keeps keyboard selection in step with the tapped link.
					selectedLinkIndex = links.indexOf( link );
					selectedLink = link;

					StringBuffer sb = new StringBuffer( link.sb.toString() );
					for( int charIndex = sb.length() - 1; charIndex >= 0; --charIndex )
					{
						char c = sb.charAt( charIndex );
						if( c == '\0' || c == '\1' )
						{
							sb.deleteCharAt( charIndex );
						}
					}

					String url = sb.toString();
					if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
					{
						url = new StringBuffer( "http://" ).append( url ).toString();
					}
					screen.platformRequest( url );
					parent.repaint();
					return true;
				}
			}
		}
		return false;
	}

	public void append( String s )
	{
		append( s, -1 );
	}

	public void append( String s, int color )
	{
		// Carriage returns count as line breaks, so a CR LF pair yields two.
		s = s.replace( '\r', '\n' );
		synchronized( mutex )
		{
			while( s.length() > 0 )
			{
				int linkSt = s.indexOf( "http://" );
				if( linkSt == -1 )
				{
					// Later prefixes are searched only when no earlier one occurs anywhere in the
					// remaining text.
					linkSt = s.indexOf( "https://" );
				}
				if( linkSt == -1 )
				{
					linkSt = s.indexOf( "www." );
				}
				if( linkSt == -1 )
				{
					linkSt = s.indexOf( "wap." );
					// A wap. match counts only at the start or after a space or newline.
					if( linkSt > 0 && s.charAt( linkSt - 1 ) != '\n' && s.charAt( linkSt - 1 ) != ' ' )
					{
						linkSt = -1;
					}
				}
				if( linkSt == -1 )
				{
					break;
				}
				append( s.substring( 0, linkSt ), color, false );
				s = s.substring( linkSt );
				int linkEn = s.indexOf( ' ' );
				int newline = s.indexOf( '\n' );
				if( ( newline != -1 ) && ( ( linkEn < 0 ) || ( newline < linkEn ) ) )
				{
					linkEn = newline;
				}
				if( linkEn == -1 )
				{
					linkEn = s.length();
				}
				// Links always draw in the theme link color, so color is not passed on.
				append( s.substring( 0, linkEn ), -1, true );
				if( linkEn != s.length() )
				{
					s = s.substring( linkEn );
				}
				else
				{
					s = "";
				}
			}
			if( s.length() > 0 )
			{
				append( s, color, false );
			}
			computeSize();
		}
		if( initialized )
		{
			parent.notifySizeChanged();
			parent.repaint();
		}
	}

	/**
	 * Each new link becomes the selected one. Once the label is initialized, the item is wrapped
	 * from lastOffset without laying out earlier items again.
	 */
	private void append( String s, int color, boolean isLink )
	{
		StringBuffer sb = new StringBuffer( s );
		TextItem item = new TextItem();
		if( isLink )
		{
			selectedLink = item;
			++selectedLinkIndex;
		}
		item.sb = sb;
		item.isLink = isLink;
		item.color = color;
		items.addElement( item );
		if( isLink )
		{
			links.addElement( item );
		}
		if( initialized )
		{
			wrapText( item, lastOffset, isLink ? Screen.fontSmallUnderlined : Screen.fontSmall );
			item.yFinal = lines * lineHeight;
		}
	}

	public void append( Image img, String attachment )
	{
		synchronized( mutex )
		{
			ImageItem item = new ImageItem();
			item.img = img;
			item.attachment = attachment;
			items.addElement( item );
			if( initialized )
			{
				wrapImage( item, lastOffset );
			}
		}
		if( initialized )
		{
			if( computeSize() )
			{
				parent.notifySizeChanged();
			}
			parent.repaint();
		}
	}

	public void remove( int index )
	{
		synchronized( mutex )
		{
			// A removed link leaves the links, and the newest link left becomes the selected one.
			if( links.removeElement( items.elementAt( index ) ) )
			{
				selectedLinkIndex = links.size() - 1;
				selectedLink = selectedLinkIndex < 0 ? null : ( TextItem )links.lastElement();
			}
			items.removeElementAt( index );
			// Later items shift, so all content is laid out again.
			rewrap();
		}
		if( initialized )
		{
			if( computeSize() )
			{
				parent.notifySizeChanged();
			}
			parent.repaint();
		}
	}

	/**
	 * Replaces all content with one plain text item; unlike append, URLs in s are not turned into
	 * links.
	 */
	public void setText( String s )
	{
		synchronized( mutex )
		{
			items.removeAllElements();
			links.removeAllElements();
			selectedLink = null;
			selectedLinkIndex = -1;

			TextItem item = new TextItem();
			item.sb = new StringBuffer( s );
			items.addElement( item );
			if( initialized )
			{
				rewrap();
			}
		}
		if( initialized )
		{
			if( computeSize() )
			{
				parent.notifySizeChanged();
			}
			parent.repaint();
		}
	}

	public void setLineHeight( int height )
	{
		synchronized( mutex )
		{
			// Stored as custom so a later viewport change keeps it.
			lineHeight = customLineHeight = height;
			rewrap();
		}
		if( initialized )
		{
			if( computeSize() )
			{
				parent.notifySizeChanged();
			}
			parent.repaint();
		}
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	public void setMinSize( int x, int y )
	{
		synchronized( mutex )
		{
			// An unchanged minimum returns early with no repaint.
			if( xMinSize == x && yMinSize == y )
			{
				return;
			}
			xMinSize = x;
			yMinSize = y;
			if( initialized )
			{
				rewrap();
			}
		}
		if( initialized )
		{
			if( computeSize() )
			{
				parent.notifySizeChanged();
			}
			parent.repaint();
		}
	}

	/**
	 * setText with an empty string still leaves one item, so this returns false.
	 */
	public boolean isEmpty()
	{
		if( items.size() == 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * '\0' turns back into a space, '\1' is dropped, and each image adds its attachment text if it
	 * has one.
	 */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < items.size(); ++i )
		{
			Object o = items.elementAt( i );
			if( o instanceof TextItem )
			{
				TextItem item = ( TextItem )o;
				for( int charIndex = 0; charIndex < item.sb.length(); ++charIndex )
				{
					char c=item.sb.charAt( charIndex );
					if( c == '\0' ) sb.append( ' ' );
					else if( c != '\1' ) sb.append( c );
				}
			}
			else if( o instanceof ImageItem )
			{
				ImageItem item = ( ImageItem )o;
				if( item.attachment != null )
				{
					sb.append( item.attachment );
				}
			}
		}
		return sb.toString();
	}
}
