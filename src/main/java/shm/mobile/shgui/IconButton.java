package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icon button is a Widget that holds an image and 2 texts of different font size and color. Icon is on the left side, and there are 2 strings: first with large font is title, second one with smaller font is the "tooltip".
 */
public class IconButton extends Widget {

	/** The title. */
	private String title;
	/** The tooltip. */
	private String tooltip;
	/** The image. */
	private Image img;

	/** Y position of the title. */
	private int yTitle;
	/** Y position of the tooltip. */
	private int yTooltip;

	/**
	 * Creates a new icon button, given an image and its description.
	 * 
	 * @param parent the parent Container.
	 * @param img the image icon.
	 * @param title the title text.
	 * @param tooltip the hint text.
	 */
	public IconButton(final Container parent, final Image img, final String title, final String tooltip) {
		super(parent);
		this.img = img;
		this.title = title;
		this.tooltip = tooltip;
	}

	protected void viewPortSizeChanged(final int vXSize, final int vYSize) {
		xSize = vXSize;
		computeSize();
		// The title and tooltip lines are centred together inside the row height.
		yTitle = (ySize - ( Screen.fontLarge.getHeight() + Screen.fontMedium
					.getHeight() )) / 2;
		// The tooltip starts 1 px below the title.
		yTooltip = yTitle + Screen.fontLarge.getHeight() + 1;
		initialized = true;
	}

	private void computeSize() {
		// The height is 10 px plus the taller of the two text lines and the image. For example,
		// fonts 20 + 14 = 34 and an image height 32 give 44.
		ySize = 10 + ( Screen.fontLarge.getHeight() + Screen.fontMedium
					.getHeight() <= img.getHeight() ? img.getHeight() : Screen.fontLarge
					.getHeight()
					+ Screen.fontMedium.getHeight() );
	}

	protected void paint(final Graphics g, final boolean parentRepaint) {
		if (!initialized)
			return;

		g.setFont(Screen.fontLarge);
		// VCENTER centres the icon vertically on the row's midpoint, 5 px from the left.
		g.drawImage(img, x + 5, y + ySize / 2, Graphics.VCENTER
					| Graphics.LEFT);
		
		// draw header
		g.setColor(Theme.colorIconButtonText);
		g.setFont(Screen.fontLarge);
		// Text starts 10 px right of the image width, leaving a 5 px gap after the icon.
		g.drawString(title, x + 10 + img.getWidth(), y + yTitle, Graphics.LEFT
					| Graphics.TOP);
		
		// draw tooltip
		g.setColor(Theme.colorIconButtonTooltip);
		g.setFont(Screen.fontMedium);
		g.drawString(tooltip, x + 10 + img.getWidth(), y + yTooltip,
					Graphics.LEFT | Graphics.TOP);
	}

	protected boolean callKeyPressed(final int keyCode) {
		if (keyListener != null)
			if (keyListener.keyPressed(this, keyCode))
				return true;
		switch (keyCode) {
		case Keys.SELECT:
		case Keys.SW_SELECT:
			action();
			return true;
		}
		return false;
	}

	protected boolean callKeyReleased(final int keyCode) {
		if (keyListener != null)
			if (keyListener.keyReleased(this, keyCode))
				return true;
		return false;
	}

	protected boolean callPointerReleased(final int px, final int py) {
		// Any pointer release on the button activates it; there is no check against the press.
		action();
		return true;
	}


	/**
	 * Called when the button is activated. Does nothing by default.
	 */
	protected void action() {
	}

	/**
	 * Gets the main text (title) of this <code>IconButton</code>.
	 * 
	 * @return the text value.
	 */
	public String getText() {
		return title;
	}

	/**
	 * Sets the main text (title) of this <code>IconButton</code> to the
	 * specified text.
	 * 
	 * @param text
	 *            the text value.
	 */
	public void setText(final String text) {
		// text.toString() throws on a null text.
		title = text.toString();
		parent.repaint();
	}

}
