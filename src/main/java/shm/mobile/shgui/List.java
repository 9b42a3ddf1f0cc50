/*
 * Keeps an ordered set of rows, some of which can be hidden, and draws them as a vertically
 * scrolling, selectable list with an optional scrollbar. Two indexes track the selection:
 * gSelected counts only visible rows and drives navigation, while selected is the matching
 * position in the items vector and is the one painting and the action listener use. setSelection
 * turns the first into the second. Adding, hiding or removing rows only sets sizeChanged, and the
 * next paint recomputes the content height and scrolls the selection into view. Keys move the
 * selection, taps select or activate rows, and a drag past a threshold hands scrolling to the
 * scrollbar.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.event.ListActionListener;

public class List extends Container implements Scrollable {
    /**
     * Rows in display order, hidden ones included; every element is cast to ListItem.
     */
    protected Vector items = new Vector();
    protected int lineSpacing = 0;
    /**
     * Vertical scroll of the content in pixels; it is reset to 0 or clamped to at most 0 wherever
     * it is assigned.
     */
    protected int yOffset = 0;
    /**
     * Right and bottom screen edges of the widget, set in setPosition from the position plus xSize
     * and ySize.
     */
    protected int xMax;
    protected int yMax;
    
    protected ListActionListener listener;
    
    /**
     * Number of visible rows, kept in step by add, insert, remove, hide and show.
     */
    protected int gSize = 0;
    /**
     * Selected row counted among visible rows only, or -1 for none.
     */
    protected int gSelected = -1;
    /**
     * Vector index of the selected row, derived from gSelected by setSelection; -1 for none.
     */
    protected int selected = -1;

    /**
     * Set by row changes and consumed by the next paint, which then recomputes sizes and the
     * scroll position.
     */
    private boolean sizeChanged;
    protected VerticalScrollBar vScroll = new VerticalScrollBar(this);
    /**
     * Row width: the widget width less the scrollbar width when space is reserved for it.
     */
    protected int contentXSize;
    /**
     * Full height of all visible rows plus top and bottom padding.
     */
    protected int contentYSize;
    /**
     * Y of the last pointer press, the origin for the drag threshold in callPointerDragged.
     */
    protected int clickedY;
    /**
     * Height used for every row, taken from the first row only.
     */
    protected int itemHeight = 0;
    /**
     * When true, moving past either end wraps to the other end.
     */
    protected boolean rollover = true;
    
    public List(Container parent) {
        super(parent);
    }
    
    /**
     * Lays out for a new viewport: a fixed size from setSize (dXSize, dYSize) wins over the
     * viewport size unless it is -1, and the scroll resets to the top. Only then is the widget
     * marked initialized, so paint starts drawing.
     */
    protected void viewPortSizeChanged(int vXSize, int vYSize) {
        synchronized (mutex) {
            if (items.size() > 0)
                itemHeight = ((ListItem) items.elementAt(0)).height();

            xSize = (dXSize == -1) ? vXSize : dXSize;
            ySize = (dYSize == -1) ? vYSize : dYSize;
    
            yOffset = 0;
            
            computeSize();
            
            initialized = true;
        }
    }
    
    protected void computeSize() {
        // Example: itemHeight 20, lineSpacing 0, five visible rows and vPadding 4 give 20*5 + 8 =
        // 108.
        contentYSize = (itemHeight + lineSpacing) * gSize + vPadding*2;
        
        contentXSize = xSize;
        // A Menu reserves scrollbar space only when its rows overflow; other lists reserve it
        // whenever the scrollbar is enabled.
        if (vScrollVisible && (!(this instanceof Menu) || contentYSize > ySize))
            contentXSize -= VerticalScrollBar.width;
    }

    protected void setPosition(int x, int y) {
        synchronized (mutex) {
            super.setPosition(x, y);

            xMax = x + xSize;
            yMax = y + ySize;
        }
    }
    
    protected void paint(Graphics g, boolean parentRepaint) {
        if (! initialized) return;

        // Layout deferred by row changes is done here, so the methods that change rows only have
        // to flag it.
        if (sizeChanged) {
            computeSize();
            checkSelected();
            sizeChanged = false;
        }

        g.clipRect(x, y, xSize, ySize);

        paintBackground(g);

        // display vertical scrollbar
        if (vScrollVisible) {
            initVScroll();
            // Same condition as in computeSize, so the scrollbar is drawn exactly when its width
            // was reserved.
            if (! (this instanceof Menu) || contentYSize > ySize)
                vScroll.paint(g);
        }
        
        int yPos = y + vPadding + yOffset;
        // Rows are clipped to the padded content width, so they never draw over the scrollbar.
        g.clipRect(x + hPadding, y, contentXSize - 2*hPadding, ySize);
        for (int i = 0; i < items.size(); i++) {
            // The highlight is drawn before the row, so the row paints on top of it.
            if (i == selected && active) {
                Screen.paintSelection(g, x + hPadding, yPos, contentXSize - 2*hPadding, itemHeight);
            }
            ListItem item = (ListItem) items.elementAt(i);
            // Hidden rows take no space because they skip the yPos advance below.
            if (! item.visible) continue;
            // Only rows that overlap the vertical range from y to yMax are painted.
            if (yPos + itemHeight > y && yPos < yMax) {
                item.paint(g, x + hPadding, yPos);
            }
            yPos += itemHeight + lineSpacing;
        }
    }
    
    /**
     * Moves yOffset so the selected row is fully on screen, then clamps it. Example with y 0,
     * ySize 100, vPadding 4, itemHeight 20, spacing 0 and ten rows (content 208): selecting row 5
     * from the top gives ySel 104, which overflows by 24, so yOffset becomes -24.
     */
    private void checkSelected() {
        if (gSelected == -1) return;

        int ySel = y + vPadding + (itemHeight + lineSpacing)*gSelected + yOffset;

        // The first row, or content that fits, is shown from the top.
        if (gSelected == 0 || contentYSize <= ySize) {
            yOffset = 0;
        } else if (gSelected == gSize - 1 && ySel + itemHeight > yMax) {
            // last selected item does not fit in completely: make it visible
            yOffset = ySize - contentYSize;
        } else if (ySel + itemHeight > yMax) {
            // selected item does not fit in completely: make it visible
            yOffset -= ySel + itemHeight - yMax + lineSpacing;
        } else if (ySel < y) {
            // selected item is not visible: make it visible
            yOffset += y - ySel + lineSpacing;
        }
        // The content bottom may not rise above the viewport bottom; the least offset is yMax -
        // contentYSize - y, -108 in the example. The content top may not move below y.
        if (yOffset + y + contentYSize < yMax)
            yOffset = yMax - contentYSize - y;
        if (yOffset > 0)
            yOffset = 0;
        vScroll.setYOffset(yOffset);
    }
    
    /**
     * Maps a visible ordinal to a vector index by walking the items and counting visible ones.
     * With visibility [shown, hidden, shown, shown] and gSel 1, the walk passes index 0 and hidden
     * index 1 and stops at 2. -1 clears both indexes; any other value outside 0..gSize-1 leaves
     * the selection unchanged.
     */
    private void setSelection(int gSel) {
        if (gSel == -1) {
            gSelected = -1;
            selected = -1;
        }
        
        if (gSel < 0 || gSel >= gSize) return;
        
        gSelected = gSel;
        int sel = 0;
        while (gSel >= 0) {
            selected = sel;
            ListItem item = (ListItem) items.elementAt(sel);
            if (item.visible)
                gSel--;
            sel++;
        }
    }
    
    private void initVScroll() {
        vScroll.init(x + xSize - VerticalScrollBar.width, y, ySize, ySize, contentYSize, yOffset);
    }
    
    /**
     * Moves one visible row down. At the end it wraps to the first row when rollover is on;
     * otherwise it stays on the last row and returns false, so the key is reported as not handled.
     */
    private boolean selectNext() {
        if (gSize == 0) return false;
                
        gSelected++;
        if (gSelected >= gSize) {
            if (! rollover) {
                gSelected = gSize - 1;
                return false;
            }
            gSelected = 0;
        }
        setSelection(gSelected);
        return true;
    }
    
    /**
     * Mirror of selectNext: wraps from the first row to the last, or stops at the first and
     * returns false.
     */
    protected boolean selectPrevious() {
        if (gSize == 0) return false;
        
        gSelected--;
        if (gSelected < 0) {
            if (! rollover) {
                gSelected = 0;
                return false;
            }
            gSelected = gSize - 1;
        }
        setSelection(gSelected);
        return true;
    }
    
    /**
     * The listener receives the vector index, not the visible ordinal; nothing happens with no
     * selection or no listener.
     */
    protected void action() {
        if (selected == -1 || listener == null) return;
        listener.actionPerformed(selected);
    }
    
    protected int findClicked(int py) {
        // Returns a visible ordinal; the gap below a row counts to that row. Adding one row pitch
        // before the truncating division makes points just above the first row give -1, not 0.
        // For example, with y 0, offset 0, vPadding 4, itemHeight 20, spacing 0: py 30 gives
        // 46/20-1 = 1, and py 0 gives -1.
        return (py - (y + yOffset + vPadding) + itemHeight + lineSpacing)/(itemHeight + lineSpacing) - 1;
    }
    
    /**
     * A registered key listener sees each key first and can consume it. Returns true when the key
     * was consumed and false for unmapped keys.
     */
    protected boolean callKeyPressed(int keyCode) {
        if (! active) return false;
        
        if (keyListener != null && keyListener.keyPressed(this, keyCode))
            return true;
                
        if (items.size() == 0) return false;
                
        switch (keyCode) {
            case Keys.SELECT:
            case Keys.LF:
            case Keys.ENTER:
            case Keys.SW_SELECT:
            case Canvas.KEY_NUM5:
                action();
                return true;
            case Keys.UP:
            case Keys.SW_UP:
            case Canvas.KEY_NUM2:
                if (selectPrevious()) {
                    checkSelected();
                    repaint();
                    return true;
                }
                return false;
            case Keys.DOWN:
            case Keys.SW_DOWN:
            case Canvas.KEY_NUM8:
                if (selectNext()) {
                    checkSelected();
                    repaint();
                    return true;
                }
                return false;
            // Keys 3 and 9 jump five visible rows up or down, clamped at the ends without
            // wrapping.
            case Canvas.KEY_NUM3:
                gSelected -= 5;
                if (gSelected < 0)
                    gSelected = 0;
                setSelection(gSelected);
                checkSelected();
                repaint();
                return true;
            case Canvas.KEY_NUM9:
                gSelected += 5;
                if (gSelected >= gSize)
                    gSelected = gSize - 1;
                setSelection(gSelected);
                checkSelected();
                repaint();
                return true;
        }
        return false;
    }
    
    protected boolean callKeyReleased(int keyCode) {
        if (! active) return false;

        if (keyListener != null && keyListener.keyReleased(this, keyCode))
            return true;
        
        return false;
    }

    /**
     * A press only records its y; selecting waits for the release, so a drag is not taken as a
     * tap.
     */
    protected boolean callPointerPressed(int px, int py) {
        if (items.size() == 0) return false;
                
        clickedY = py;
        
        return true;
    }

    protected boolean callPointerReleased(int px, int py) {
        if (items.size() == 0) return false;
         
        // A drag that claimed this list ends in the scrollbar; any other release is handled as a
        // tap.
        if (Screen.draggedWidget == this) {
            vScroll.callPointerReleased(px, py);
        } else {
            int clicked = findClicked(py);
            if (clicked < 0 || clicked >= items.size())
                return true;
            // Tapping the row that is already selected activates it; tapping another row only
            // selects it and scrolls it into view.
            if (clicked == gSelected) {
                action();
            } else {
                setSelection(clicked);
                checkSelected();
                repaint();
            }
        }
        return true;
    }

    protected boolean callPointerDragged(int px, int py) {                
        if (items.size() == 0) return false;
        
        // only drag if the content is larger than the viewport
        if (contentYSize > ySize) {
            if (Screen.draggedWidget == this) 
                vScroll.callPointerDragged(px, py);
            else if (py - clickedY > Screen.SCROLL_SENSITIVITY 
                            || py - clickedY < -Screen.SCROLL_SENSITIVITY) {
                Screen.draggedWidget = this;
                vScroll.callPointerPressed(px, py);
            }
        }
        return true;
    }

    public void removeAll() {
        removeAll(true);
    }
    
    /**
     * Empties the list and resets both selection indexes and the scroll; the layout is recomputed
     * at the next paint.
     */
    public void removeAll(boolean repaint) {
        synchronized (mutex) {
            items.removeAllElements();
            selected = -1;
            gSize = 0;
            gSelected = -1;
            yOffset = 0;
            sizeChanged = true;
        }
        
        if (repaint) repaint();
    }

    public boolean isEmpty() {
        if (items.size() == 0)
            return true;
        return false;
    }

    public void setRollover(boolean rollover) {
        this.rollover = rollover;
    }
    
    /**
     * Throws if the item is not in the list. The selection steps back when an earlier visible item
     * is removed or when it now lies past the last visible item.
     */
    public void removeItem(ListItem item, boolean repaint) {
        synchronized (mutex) {
            int i = items.indexOf(item);
            if (i < 0) 
                throw new RuntimeException("Index out of bounds.");

            items.removeElement(item);
            
            if (item.visible) 
                gSize--;
            
            // Example: rows [A, B, C] all visible with C selected (gSelected 2). Removing A drops
            // gSize to 2 and, since 0 < 2, gSelected to 1, which setSelection maps back to C at
            // its new index 1. Removing the only row gives gSelected -1, which clears the
            // selection.
            if (i < selected && item.visible || gSelected >= gSize)
                gSelected--;            
            setSelection(gSelected); 

            sizeChanged = true;
        }
        
        if (repaint) repaint();
    }
    
    /**
     * Keeps the row in the vector but takes it out of layout and selection. Hiding the selected
     * row moves the selection to the next visible row, or back one if it was the last. An already
     * hidden row is left alone.
     */
    public void hideItem(ListItem item) {
        synchronized (mutex) {
            if (! item.visible) return;
            int i = items.indexOf(item);
            if (i < 0) 
                throw new RuntimeException("Item not found.");

            gSize--;
            item.visible = false;
            
            if (gSelected != -1 && (i < selected || gSelected >= gSize))
                gSelected--;            
            setSelection(gSelected);
        }
        sizeChanged = true;
    }
    
    /**
     * Puts a hidden row back. An empty selection becomes the first visible row, and showing a row
     * before the selected one raises gSelected by one so the same row stays selected.
     */
    public void showItem(ListItem item) {
        synchronized (mutex) {
            if (item.visible) return;
            int i = items.indexOf(item);

            gSize++;
            item.visible = true;

            if (gSelected == -1)
                gSelected = 0;
            else if (i < selected)
                gSelected++;
            setSelection(gSelected);
        }
        sizeChanged = true;
    }
    
    public void insertItem(int i, ListItem item) {
        synchronized (mutex) {
            // Valid indexes are 0 to size-1, so the row always goes before an existing one. An
            // empty list rejects every index, and appending goes through addItem.
            if (i < 0 || i > items.size()-1)
                throw new RuntimeException("Invalid insertion index.");
            
            items.insertElementAt(item, i);
            if (item.visible)
                gSize++;
            
            // Items at and after the insertion point shift up, so the selection index follows its item.
            if (i <= selected) {
                selected++;
                if (item.visible) {
                    gSelected++;
                    // The selected row moved down by one row, so it is scrolled back into view.
                    checkSelected();
                }
            }

            sizeChanged = true;
        }
        
        repaint();
    }
    
    public void addItem(ListItem item) {
        addItem(item, true);
    }
    
    public void addItem(ListItem item, boolean repaint) {
        synchronized (mutex) {
            // The first item fixes the row height for the whole list and, if shown, becomes the
            // selection.
            if (items.size() == 0) {
                itemHeight = item.height();
                if (item.visible)
                    selected = 0;
            }

            items.addElement(item);
            if (item.visible) {
                gSize++;
                // gSelected is set only when the very first row is visible.
                if (items.size() == 1)
                    gSelected = 0;
            }

            sizeChanged = true;
        }
        
        if (repaint) repaint();
    }
    
    public boolean contains(ListItem item) {
        return items.contains(item);
    }

    /**
     * k is a visible ordinal; -1 clears the selection and other out-of-range values are ignored.
     * The view is not scrolled to the new row.
     */
    public void select(int k) {
        setSelection(k);
        repaint();
    }
    
    /**
     * Get the currently selected item.
     * 
     * @return selected item
     */
    public ListItem getSelectedItem() {
        // Uses the vector index; with no selection, elementAt(-1) throws
        // ArrayIndexOutOfBoundsException.
        return (ListItem) items.elementAt(selected);
    }
    
    /**
     * k is a vector index, hidden rows included.
     */
    public ListItem getItem(int k) {
        return (ListItem) items.elementAt(k);
    }
    
    /**
     * Counts hidden rows too; gSize holds only the visible ones.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Set the event/action listener for this list.
     */
    public void setActionListener(ListActionListener listener) {
        this.listener = listener;
    }

    /**
     * Set the size of the viewport and reset the layout of the widget. The new
     * size replaces the size computed at layout time.
     * 
     * A value of -1 keeps the size given by the viewport.
     * 
     * @param x    the width to be used by the widget or -1 to use default
     * @param y    the height to be used by the widget or -1 to use default
     */
    public void setSize(int x, int y) {
        synchronized (mutex) {
            // Setting the fixed size it already has does nothing.
            if (x == dXSize && y == dYSize) return;

            dXSize = x;
            dYSize = y;
            if (initialized) {
                // Re-runs layout with the current size as the viewport size, so a -1 dimension
                // keeps its current value.
                this.viewPortSizeChanged(xSize, ySize);
                initVScroll();
            }
        }
        if (initialized) {
            parent.notifySizeChanged();
            repaint();
        }
    }
    
    /**
     * If pointer dragged, scroll the list.
     * 
     * @param k    Number of pixels to scroll
     */
    public void scroll(int k) {
        // Acts only while this list owns the drag. k is added to yOffset and clamped as in
        // checkSelected: with y 0, ySize 100 and content 208, the offset stays between -108 and 0.
        if (Screen.draggedWidget != this) return;

        synchronized (mutex) {
            yOffset += k;
            if (yOffset + y + contentYSize < yMax)
                yOffset = yMax - contentYSize - y;
            if (yOffset > 0)
                yOffset = 0;
            vScroll.setYOffset(yOffset);
        }
        repaint();
    }
}
