/*
 * A TextField whose paint shows each character as '*', except the one at the cursor while lastChar
 * is set, and whose native input opens with the PASSWORD constraint. Painting shifts the masked
 * text sideways so the cursor stays inside the input box.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

/**
 * A TextField for entering passwords. <br>
 * The input is replaced by '*' characters. <br>
 * 
 * <hr>
 */
public class PasswordField extends TextField
{
	/**
	 * Constraint flags handed to the native input method in openNativeInputMethod.
	 */
	int CONSTRAINTS = javax.microedition.lcdui.TextField.PASSWORD;

	public PasswordField(Container parent, String s)
	{
		super(parent, s);
		CONSTRAINTS = javax.microedition.lcdui.TextField.PASSWORD;
	}

	public PasswordField(Container parent)
	{
		super(parent);
		CONSTRAINTS = javax.microedition.lcdui.TextField.PASSWORD;
	}

	public void openNativeInputMethod()
	{
		// A missing title is passed as an empty string.
		InputMethodNative.init(this, title == null ? "": title, getText(), CONSTRAINTS);
	}

	protected void paint(Graphics g, boolean parentRepaint)
	{
		if (!initialized) return;
		g.clipRect(x + 2, y, xSize - 4, ySize);
		int bx = x + 4 + hPadding, by = y + 4 + vPadding, bxSize = xSize - 2 * (4 + hPadding), bySize = ySize - 2
				* (4 + vPadding);
		if (title != null)
		{
			if (parentRepaint)
			{
				g.setColor(Theme.colorTextFieldCaption);
				g.setFont(Screen.fontSmall);
				g.drawString(title, x + 4, y + 3, Graphics.LEFT | Graphics.TOP);
			}
			by += Screen.fontSmall.getHeight();
			bySize -= Screen.fontSmall.getHeight();
		}
		Screen.paintSelection(g, Theme.tfInput, x + 4, by - vPadding, xSize - 8, bySize + 2 * vPadding);
		g.setFont(Screen.fontSmallBold);
		g.setColor(Theme.colorTextFieldText);
		char[] c = new char[text.length()];
		for (int i = 0; i < c.length; i++)
		{
			c[i] = '*';
			// Only the character at the cursor shows, while lastChar is set.
			if (i == cursorIndex && lastChar != '\0')
			{
				c[i] = text.charAt(cursorIndex);
			}
		}
		int xCursor = bx + Screen.fontSmallBold.charsWidth(c, 0, cursorIndex) + xOffset;
		// Measured on the masked characters so widths match what is drawn: with bx 10, bxSize 100,
		// cursor at 115 and lastChar 6 px wide, xOffset drops by 11 and the cursor moves to 104.
		if (xCursor + Screen.fontSmallBold.charWidth(lastChar) > bx + bxSize)
		{
			xOffset -= (xCursor - bx - bxSize) + Screen.fontSmallBold.charWidth(lastChar);
			xCursor = bx + Screen.fontSmallBold.charsWidth(c, 0, cursorIndex) + xOffset;
		}
		else if (xCursor < bx)
		{
			xOffset += bx - xCursor;
			xCursor = bx + Screen.fontSmallBold.charsWidth(c, 0, cursorIndex) + xOffset;
		}
		g.clipRect(bx, y, bxSize, ySize);
		g.setColor(Theme.colorTextFieldText);
		g.drawString(new String(c), bx + xOffset, by, Graphics.LEFT | Graphics.TOP);
		if (cursor)
		{
			g.setColor(Theme.colorTextFieldCursor);
			g.drawLine(xCursor, by, xCursor, by + Screen.fontSmallBold.getHeight());
		}
	}
}
