/*
 * Pop-up command menu built on List. show fills it with the visible commands of a vector and makes
 * it the screen's modal widget. computeSize reads that stored vector, so show must run before
 * layout. Choosing a row either opens a child Menu one level deeper at that row's height, or
 * closes the menu and runs the command through one CommandProcessor shared by all menus.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;

public class Menu extends List {
	private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");
	private static final String LshGUICmdSelect = Labels.getLabel("shGUICmdSelect");
	
    /**
     * All commands given to show, hidden ones included; computeSize measures their text.
     */
    private Vector cmds;
    /**
     * Nesting depth: each level shifts the menu 10 pixels right and lowers its minimum width by 6.
     */
    private int level = 0;
    /**
     * Screen y of the row that opened this submenu, or -1 at top level; the top is never placed
     * below it.
     */
    private int parentY = -1;
    private Menu child;

    private static CommandProcessor cmdProc = new CommandProcessor();
    
    Menu(Container parent) {
        super(parent);
        
        vPadding = 4;
        hPadding = 4;
    }
    
    protected void setActive(boolean active) {
    	super.setActive(active);
    	if (active)
    		child = null;
    }
    
    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        xSize = vXSize;
        ySize = vYSize;
        
        super.viewPortSizeChanged(xSize, ySize);
    }

    /**
     * The first call records the full viewport edges. When the rows are shorter than the viewport,
     * the menu shrinks to them and sits on the bottom edge. Example: y 0, ySize 200 and content
     * 108 move y to 92; a parentY of 50 lifts it to 50, so yMax is 158.
     */
    protected void setPosition(int x, int y) {
        super.setPosition(x, y);
        x += 10*level;

        // align the menu with the bottom of the viewport if its content is smaller
        if (yMax - contentYSize > y) {
            y = yMax - contentYSize;
            this.ySize = contentYSize;
            if (y > parentY && parentY != -1)
                y = parentY;
        }
        super.setPosition(x, y);
    }
    
    /**
     * Example: width 240, level 0, widest text 80: 80 + 30 = 110 rises to the 3/4 minimum of 180,
     * so xSize becomes 180.
     */
    protected void computeSize() {
        int minXSize = 0;
        for (int i = 0; i < cmds.size(); i++) {
            int k = Screen.fontTouchable.stringWidth(((Command) cmds.elementAt(i)).getText());
            if (minXSize < k) 
                minXSize = k;
        }           
        minXSize += 3*hPadding + 18; 
        if (minXSize < (3*xSize)/4 - level*6) {
            minXSize = (3*xSize)/4 - level*6;
        }
        if (minXSize < xSize) {
            xSize = minXSize;
        }
        super.computeSize();
    }

    protected void initVScroll() {
        vScroll.init(x + contentXSize, y + 2, ySize-6, ySize, contentYSize, yOffset);
    }
    
    protected void show(Vector cmds, int level, int parentY) {
        this.level = level;
        this.parentY = parentY;
        this.cmds = cmds;

        // Only visible commands get rows, so vector indexes equal visible ordinals, which the
        // row-position formula in process relies on.
        removeAll(false);
        for (int i = 0; i < cmds.size(); i++) {
            Command cmd = (Command) cmds.elementAt(i);
            if (cmd.visible)
                addItem(cmd, false);
        }
        
        Widget.screen.setModal(this);
    }
    
    protected void process() {
        Command cmd = (Command) super.getSelectedItem();
        Vector children;
        if ((children = cmd.getSubCommands()) != null) {
            child = new Menu(Widget.screen);
            child.show(children, level + 1, y + vPadding + yOffset + selected*(itemHeight + lineSpacing));
        } else {
            Widget.screen.closeMenu();
            process(cmd);
        }
    }
    
    /**
     * Every key returns true, so the open menu consumes all keys. RIGHT only opens submenus,
     * SK_RIGHT closes the whole menu, and LEFT closes this level.
     */
    protected boolean callKeyPressed(int keyCode) {
        switch (keyCode) {
            case Keys.SK_LEFT:
            case Keys.SELECT:
            case Keys.SW_SELECT:
                process();
                return true;
            case Keys.RIGHT:
                Command cmd = (Command) super.getSelectedItem();
                if (cmd.getSubCommands() != null)
                    process();
                return true;
            case Keys.SK_RIGHT:
                Widget.screen.closeMenu();
                return true;
            case Keys.LEFT:
                close();
                return true;
            default:
                super.callKeyPressed(keyCode);
        }
        return true;
    }
    
    protected boolean callKeyRepeated(int keyCode) {
        // A held left soft key does not fire again; other repeats act as presses.
        if (keyCode == Keys.SK_LEFT) return false;
        return callKeyPressed(keyCode);
    }

    protected boolean callPointerReleased(int px, int py) {
        if (py < y || py > y + ySize || px < x || px > x + xSize) {
            close();
            return true;
        }

        // A tap lets List select the tapped row, then runs it at once.
        if (Screen.draggedWidget != this) {
            super.callPointerReleased(px, py);
            process();
            return true;
        } 
        
        return super.callPointerReleased(px, py);
    }
    
    protected void paintBackground(Graphics g) {
        Screen.paintSelection(g, Theme.bgModal, x, y, xSize, ySize);
    }

    protected void paint(Graphics g, boolean parentRepaint) {
        super.paint(g, parentRepaint);

        g.setFont(Screen.fontTouchable);
        int yPos = y + vPadding + yOffset;
        for (int i = 0; i < items.size(); i++) {            
            Command cmd = (Command) items.elementAt(i);
            if (yPos > yMax) 
                break;
            if (yPos + itemHeight < y) {
                yPos += itemHeight + lineSpacing;
                continue;
            }
            if (cmd.getSubCommands() != null)
                g.drawString(">", x + contentXSize - 2*hPadding, yPos + itemHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            yPos += itemHeight + lineSpacing;
        }
        
        Widget.screen.paintMenuBar(g, false, LshGUICmdSelect, LshGUICmdCancel);
    }
    
    /**
     * Submenus are closed first, so deeper modals go before this one.
     */
    public void close() {
        if (child != null) {
            child.close();
            child = null;
        }
        Widget.screen.removeModal(this);
    }
    
    public static synchronized void process(Command cmd) {
        cmdProc.processCommand(cmd);
    }
}
