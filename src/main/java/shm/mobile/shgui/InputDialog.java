package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.CommandListener;

public class InputDialog extends Container implements CommandListener {

	private final Command cmdOK = new Command(this,
				Labels.getLabel("shGUICmdOK"));
	private final Command cmdCancel = new Command(this,
				Labels.getLabel("shGUICmdCancel"));

	protected TextField tfInput = new TextField(this);
	protected int contentYSize;
	/** If user selected cancel instead of OK button. */
	private boolean cancelled;
	/** Set by wakeUp, so show() returns also when the answer came before it waits. */
	private boolean answered;
	
	public InputDialog() {
		super(screen);
		addMenuCommand(cmdOK);
		addMenuCommand(cmdCancel);
		setBackCommand(cmdCancel);
		setCommandListener(this);
	}

	protected void viewPortSizeChanged(final int vXSize, final int vYSize) {
		synchronized (mutex) {
			xSize = vXSize;
			ySize = vYSize;
			tfInput.viewPortSizeChanged(xSize - 16, ySize - 8);
			// The box is at least 48 px high, otherwise the field height plus 16.
			contentYSize = ( tfInput.ySize > 32 ? tfInput.ySize + 16 : 48 );
			initialized = true;
		}
	}

	protected void setPosition(final int x, int y) {
		synchronized (mutex) {
			// The dialog box is moved to the bottom of its viewport.
			y += ySize - contentYSize;
			super.setPosition(x, y);
			tfInput.setPosition(x + 8, y + 8);
		}
	}
	
	protected void setActive(final boolean active) {
		super.setActive(active);
		tfInput.setActive(active);
	}

	protected void setVisible(final boolean visible) {
		super.setVisible(visible);
		tfInput.setVisible(visible);
	}

	protected void paintComponent(final Graphics g, final Widget component) {
		if (component == tfInput)
			tfInput.paint(g, false);
	}

	
	protected void paint(final Graphics g, final boolean parentRepaint) {
		g.setClip(screen.x, screen.y, screen.xSize,
					screen.ySize);
		if (parentRepaint)
			Screen.paintSelection(g, Theme.bgModal, x, y, xSize,
						contentYSize);
		g.setClip(screen.x, screen.y, screen.xSize,
					screen.ySize);
		tfInput.paint(g, true);
		screen.paintMenuBar(g, false);
	}

	protected void loadCommands() {
		tfInput.loadCommands();
		super.loadCommands();
	}

	protected void wakeUp() {
		synchronized (this) {
			answered = true;
			notify();
		}
	}
	
	/**
	 * The caller blocks in wait() until commandAction has closed the dialog and called wakeUp(),
	 * also when that came before the caller waits.
	 */
	public String show(final String title, final String text) {
		tfInput.setTitle(title);
		tfInput.setText(text);
		answered = false;
		screen.setModal(this);
		try {
			synchronized (this) {
				while (!answered)
					wait();
			}
		} catch (final Exception e) {
		}
		// A cancelled dialog returns null; OK returns the field's current text.
		return ( cancelled ? null : tfInput.getText() );
	}

	public void close() {
		screen.removeModal(this);
	}
	
	protected boolean callKeyPressed(final int keyCode) {
		return tfInput.callKeyPressed(keyCode);
	}
	
	protected boolean callKeyReleased(final int keyCode) {
		return tfInput.callKeyReleased(keyCode);
	}

	protected boolean callPointerReleased(final int px, final int py) {
		// A tap closes the dialog as its back command (Cancel) does, waking the show() caller.
		commandAction(cmdCancel);
		return true;
	}

	public void commandAction(Command c) {
		cancelled = c == cmdCancel;
		close();
		// The dialog is closed before the blocked show() caller is woken.
		wakeUp();
	}

}
