package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.KeyListener;

public abstract class Widget {

    /**
     * Shared by every widget. It must be set before repaint() or reloadCommands() runs, or those
     * calls throw a NullPointerException.
     */
    protected static Screen screen;

    protected int x;
    protected int y;

    protected int xSize;
    protected int ySize;

    protected int dXSize = -1;
    protected int dYSize = -1;

    protected int hPadding = 2;
    protected int vPadding = 2;

    // indicates if widget was layoutet and resized after that
    protected boolean initialized;

    protected boolean active;
    protected boolean visible;
    protected boolean enabled = true;

    protected Container parent;

    protected String title;
    protected KeyListener keyListener;

    protected Vector cmdMenu = new Vector();
    protected Command cmdBack;

    protected String selectCmdText;

    /**
     * One lock for all widgets. setPosition writes x and y under it, so code that reads under the
     * same lock never sees a half-updated position.
     */
    protected static Object mutex = new Object();
    
    //object to attach some application data to this widget
    protected Object attachment;
    /**
     * Holds a single listener; setting a new one replaces the old one.
     */
    CommandListener commandListener =null;

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	void processCommand(Command cmd){
		// Commands are silently dropped while no listener is set.
		if(commandListener!=null)
			commandListener.commandAction(cmd);
	}

    Widget() {
    }

    public Widget(Container parent) {
        this.parent = parent;
    }

    protected abstract void viewPortSizeChanged(int viewPortWidth, int viewPortHeight);

    protected void setPosition(int x, int y) {
        synchronized (mutex) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * setActive() is called from container when widget becomes active
     * you should never call setActive directly
     *
     * @param active
     */

    protected void setActive(boolean active) {
    	// Commands are reloaded before the flag is set, so this.active still holds the old value
    	// during screen.loadCommands().
    	if(active){
            reloadCommands();    		
    	}
    	this.active = active;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected abstract void paint(Graphics g, boolean selected);

    public void repaint() {
        if (visible) {
            // Invisible widgets never request a repaint.
            screen.repaint(this);
        }
    }

    protected void loadCommands() {
    	// Appends to the screen's menu and never clears it.
    	for (int i = 0; i < cmdMenu.size(); i++)
			screen.cmdMenu.addElement(cmdMenu.elementAt(i));

        // The first loaded widget's back command wins, because a later one only fills an empty
        // slot.
        if (cmdBack != null && screen.cmdBack == null)
            screen.cmdBack = cmdBack;
    }

    /**
     * This method must be called in every widget, whose commands should be
     * visible whenever the widget gets focus in a container.<br>
     * It loads the widgets command to the displays menu.
     */
    protected static void reloadCommands (){
        
    	// Static: this rebuilds the whole screen's commands, not only this widget's.
    	screen.loadCommands();
    }

    public void addMenuCommand(Command cmd) {
        cmdMenu.addElement(cmd);
        // Only an active widget pushes changes at once. An inactive one shows them when it is next
        // activated.
        if (active)
            reloadCommands();
	}

    public void removeMenuCommand(Command cmd) {
        // Removes the first equal entry only, and does nothing if the command is absent.
        cmdMenu.removeElement(cmd);
        if (active)
            reloadCommands();
	}
    
    public void setBackCommand(Command cmd) {
        cmdBack = cmd;
        if (active)
            reloadCommands();
	}
    
    public Command getBackCommand() {
		return cmdBack;
	}
    
    /**
     * returns true if key event was consumed, by default returns false
     *
     * @param keyCode
     * @return true if this event should not processed any further
     */
    protected boolean callKeyPressed(int keyCode) {
        return false;
    }

    /**
     * returns true if key event was consumed, by default returns false
     *
     * @param keyCode
     * @return true if this event should not processed any further
     */
    protected boolean callKeyReleased(int keyCode) {
        return false;
    }

    /**
     * returns true if key event was consumed, by default returns callKeyPressed(keyCode)
     *
     * @param keyCode
     * @return true if this event should not processet any further
     */
    protected boolean callKeyRepeated(int keyCode) {
        // By default a held key repeats the press handling.
        return callKeyPressed(keyCode);
    }

    protected boolean callPointerPressed(int px, int py) {
        return false;
    }

    protected boolean callPointerReleased(int px, int py) {
        return false;
    }

    protected boolean callPointerDragged(int px, int py) {
        return false;
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public int getXSize() {
        return xSize;
    }

    public int getYSize() {
        return ySize;
    }

    /**
     * sets the title used to display above the object when it is active
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getHPadding() {
        return hPadding;
    }

    public void setHPadding(int hPadding) {
        this.hPadding = hPadding;
    }

    public int getVPadding() {
        return vPadding;
    }

    public void setVPadding(int vPadding) {
        this.vPadding = vPadding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}
}
