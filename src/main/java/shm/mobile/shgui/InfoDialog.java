/*
 * Shows a modal information dialog: show builds the label from the text, plays the sound, goes
 * modal and returns 0 at once. Layout uses the label, so show must run first. The right soft key
 * or any tap closes it, and other keys go to the label.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;

public class InfoDialog extends Container {

	/** Label for the CommandOK button. */
	private static final String LshGUICmdOK = Labels.getLabel("shGUICmdOK");

	/** Audio file. */
	protected String soundFile;

	/** Label for information text. */
	protected Label label;

	protected Image icon = Theme.icoInfo;

	protected int contentYSize;

	public InfoDialog() {
		super(screen);
		soundFile = "/shm/mobile/shgui/res/snd/sndInfo.wav";
	}

	protected void viewPortSizeChanged(final int vXSize, final int vYSize) {
		synchronized (mutex) {
			xSize = vXSize;
			ySize = vYSize;
			// Width less 44 covers the label's 40 left offset plus 4 on the right.
			label.viewPortSizeChanged(xSize - 44, ySize - 8);
			// Label height plus 16 of padding, at least 48: a 20-high label gives 48, a 40-high
			// one 56.
			contentYSize = ( label.ySize > 32 ? label.ySize + 16 : 48 );
			initialized = true;
		}
	}

	protected void setPosition(final int x, int y) {
		synchronized (mutex) {
			// Anchors the box at the viewport bottom: ySize 200 and contentYSize 48 move y down by
			// 152.
			y += ySize - contentYSize;
			super.setPosition(x, y);
			label.setPosition(x+40, y+8);
		}
	}	

	protected void paint(final Graphics g, final boolean parentRepaint) {
		g.setClip(screen.x, screen.y, screen.xSize,
					screen.ySize);
		Screen.paintSelection(g, Theme.bgModal, x, y, xSize, contentYSize);
		g.drawImage(icon, x + 8, y + 8,
					Graphics.LEFT | Graphics.TOP);
		label.paint(g, true);
		screen.paintMenuBar(g, false, "", LshGUICmdOK);
	}
	
	public int show(final String text) {
		label = new Label(this);
		label.append(text);
		label.setVisible(true);
		label.setActive(true);
		// play the information sound and show the dialog
		Screen.play(this.soundFile);
		screen.setModal(this);	
		return 0;
	}

	public void close() {
		screen.removeModal(this);
	}

	protected boolean callKeyPressed(final int keyCode) {
		if (keyCode == Keys.SK_RIGHT) // soft key under the OK label
			close();
		else
			label.callKeyPressed(keyCode);

		return true;
	}

	protected boolean callPointerReleased(final int px, final int py) {
		close();
		return true;
	}

}
