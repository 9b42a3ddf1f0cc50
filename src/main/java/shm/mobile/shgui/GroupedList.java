package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shm.mobile.shgui.event.GroupedListActionListener;

/**
 * A list whose one-line items are arranged in groups. Each group starts with
 * a group header item which can be expanded or collapsed to show or hide the
 * items of the group. This class provides many similar methods to
 * <code>List</code>.
 */
public class GroupedList extends Container implements Scrollable {

	/** Listed contents. */
	protected Vector items = new Vector();
	/** Group markers. */
	protected Vector groups = new Vector();
	/** Space between items. */
	protected int lineSpacing = 0;
	/** Current y position offset of the list. */
	protected int yOffset = 0;
	/** Right edge of the list area. */
	protected int xMax;
	/** Bottom edge of the list area. */
	protected int yMax;
	/** Current action listener for the list. */
	protected GroupedListActionListener listener;

	/** True if the current selection is a group header. */
	private boolean isGroupSelected;
	/** The most recently appended group. */
	private ListGroup lastGroup = null;
	/** The group in which the selection is located. */
	private ListGroup currentGroup = null;
	/** Number of currently displayed rows of this list. */
	private int gSize = 0;
	/** Row number of the currently selected element. */
	private int gSelected = -1;
	/** Index of the currently selected element in the item vector (raw). */
	private int selected = -1;
	/** This flag indicates changed contents. */
	private boolean sizeChanged;

	private VerticalScrollBar vScroll = new VerticalScrollBar(this);

	private int contentXSize;
	private int contentYSize;
	private int clickedY;

	/** E.g. an icon's hight. */
	private int itemHeight = 0;

	/**
	 * Creates a new GroupedList object. This constructor requires a parent
	 * container which determines the drawing/focus order of widgets.
	 * 
	 * @param parent
	 *            The parent container.
	 */
	public GroupedList(final Container parent) {
		super(parent);
	}

	/**
	 * The row height is taken from the first item, which is always a group header. The scroll
	 * offset is reset so the list shows its top after a resize.
	 */
	protected void viewPortSizeChanged(final int vXSize, final int vYSize) {
		synchronized (mutex) {
			if (items.size() > 0)
				itemHeight = ( (ListItem) items.elementAt(0) ).height();

			xSize = vXSize;
			ySize = vYSize;
			yOffset = 0;
			computeSize();
			initialized = true;
		}
	}

	private void computeSize() {
		// Total content height is gSize rows plus padding above and below. For example, height 16,
		// spacing 2, gSize 10 and vPadding 3 give 18*10 + 6 = 186.
		contentYSize = (itemHeight + lineSpacing) * gSize + vPadding * 2;
		contentXSize = xSize;
		// A 4 px strip is kept free for the scrollbar that initVScroll places at x + xSize - 4.
		if (vScrollVisible)
			contentXSize -= 4;
	}

	protected void setPosition(final int x, final int y) {
		synchronized (mutex) {
			super.setPosition(x, y);
			// xMax and yMax are absolute edges, used by paint culling and by the offset clamping.
			xMax = x + xSize;
			yMax = y + ySize;
		}
	}

	protected void paint(final Graphics g, final boolean parentRepaint) {
		if (!initialized)
			return;
		// Changes made by add, remove, expand or collapse are applied here, on the next paint.
		// computeSize must run first because checkSelected reads contentYSize.
		if (sizeChanged) {
			computeSize();
			checkSelected();
			sizeChanged = false;
		}
		g.clipRect(x, y, xSize, ySize);
		
		// fill background
		paintBackground(g);

		// paint vertical container scrollbar if necessary
		if (vScrollVisible) {
			initVScroll();
			vScroll.paint(g);
		}

		// paint selection and items
		int i;
		// yOffset is zero or negative, so rows scrolled above the top start at a y below y.
		int yPos = y + vPadding + yOffset;
		ListGroup group = null;
		// This narrower clip keeps items out of the horizontal padding and the scrollbar strip.
		g.clipRect(x + hPadding, y, contentXSize - 2 * hPadding, ySize);
		for (i = 0; i < items.size(); i++) {
			if (i == selected && active) {
				Screen.paintSelection(g, x + hPadding, yPos,
							contentXSize - 2 * hPadding, itemHeight);
			}

			ListItem item = (ListItem) items.elementAt(i);

			int xOffset;
			if (item instanceof ListGroup) {
				group = (ListGroup) item;
				xOffset = 0;
			} else {
				// Items are indented 8 px under their group header.
				xOffset = 8;
			}
			// paint item
			if (item.visible) {
				// Rows fully outside the visible area are not painted, but yPos still advances so
				// later rows stay in place.
				if ((yPos + itemHeight > y) && (yPos < yMax))
					item.paint(g, x + hPadding + xOffset, yPos);
				yPos += itemHeight + lineSpacing;
			}
			// For a collapsed group, i jumps to the group's last member and the loop increment
			// moves it to the next header. For example, a header at 4 with size 3 gives i = 6,
			// then 7.
			if (!group.expanded) {
				i += group.size - 1;
			}

		}
	}

	/**
	 * Corrects y offset value if the currently selected item is not completely
	 * visible.
	 */
	private void checkSelected() {
		if (gSelected == -1)
			return;
		// ySel is the absolute top of the selected row. For example, y=0, vPadding=2, height 16,
		// spacing 2, gSelected 5 and yOffset -20 give 2 + 90 - 20 = 72.
		final int ySel = y + vPadding + (itemHeight + lineSpacing) * gSelected
					+ yOffset;

		if (gSelected != 0 && contentYSize > ySize) { // if there's something
													// outside the range, and
													// the first item is not the
													// selected
			// for if we have the last item selected
			if (gSelected == gSize - 1 && ySel + itemHeight > yMax) // for the last
																// (partly) item
				yOffset = ySize - contentYSize;
			else if (ySel + itemHeight > yMax) // for a partly visible item
				yOffset -= ySel + itemHeight - yMax + lineSpacing;
			else if (ySel < y) // if only a part of the item is cut off
				yOffset += y - ySel + lineSpacing;
		} else
			yOffset = 0;
		// The offset is clamped so the content bottom never rises above yMax and the top never
		// drops below y.
		if (yOffset + y + contentYSize < yMax)
			yOffset = yMax - contentYSize - y;
		if (yOffset > 0)
			yOffset = 0;
		vScroll.setYOffset(yOffset);
	}

	/**
	 * Keeps the 2 selection types info (group and item indices) linked together.
	 * Calls the <code>selectionChanged()</code> of the listener if not null.
	 * 
	 * @param gSel
	 *            Row number of the element to be selected.
	 */
	private void setSelection(final int gSel) {
		if (gSel < 0 || gSel >= gSize)
			return;
		gSelected = gSel;
		int sel = 0;
		ListGroup group = (ListGroup) items.elementAt(0);
		ListItem item = null;
		// n counts the displayed rows still to pass. Headers always count, visible items count,
		// and a collapsed group's members are skipped by adding size - 1. At the end, selected is
		// the raw index of row gSel.
		int n = gSel;
		while (n >= 0) {
			selected = sel;
			item = (ListItem) items.elementAt(sel);
			if (item instanceof ListGroup) {
				group = (ListGroup) item;
				if (!group.expanded)
					sel += group.size - 1;
				n--;
			} else if (item.visible)
				n--;
			sel++;
		}
		currentGroup = group;
		// The selection is a header only when its raw index equals its group's header index.
		isGroupSelected = ( selected == currentGroup.index );
		if (listener != null)
			listener.selectionChanged(item, isGroupSelected);
	}

	private void initVScroll() {
		vScroll.init(x + xSize - 4, y, ySize, ySize, contentYSize, yOffset);
	}

	/**
	 * Increases the index of the groups which are below <code>grIndex</code>.
	 * 
	 * @param grIndex The new index of the group to be inserted.
	 * @param size The new size to be added to each group's index value.
	 */
	private void incGroupIndices(final int grIndex, final int size) {
		// Only the groups after grIndex are shifted; the group itself keeps its header index.
		for (int i = grIndex + 1; i < groups.size(); i++)
			( (ListGroup) groups.elementAt(i) ).index += size;
	}

	/**
	 * Decreases the group indices which are below
	 * <code>grIndex</code>.
	 * 
	 * @param grIndex
	 *            The new index of the group to be deleted.
	 * @param size
	 *            The size to be substracted from each group's index value.
	 */
	private void decGroupIndices(final int grIndex, final int size) {
		for (int i = grIndex + 1; i < groups.size(); i++)
			( (ListGroup) groups.elementAt(i) ).index -= size;
	}

	/**
	 * Selects the next item in the list. If current selection is the
	 * last item on the list, selects the first item.
	 */
	private void selectNext() {
		if (gSize == 0)
			return;
		gSelected++;
		if (gSelected >= gSize)
			gSelected = 0;
		setSelection(gSelected);
	}

	/**
	 * Selects the previous item in the list. (No matter what type it is).<br>
	 * If current selection is the first item on the list, selects the last
	 * item.
	 */
	protected void selectPrevious() {
		if (gSize == 0)
			return;
		gSelected--;
		if (gSelected < 0)
			gSelected = gSize - 1;
		setSelection(gSelected);
	}

	/**
	 * Expands a specified group.
	 * 
	 * @param gr
	 *            Group to be expanded.
	 */
	private void expand(final ListGroup gr) {
		synchronized (mutex) {
			gr.expanded = true;
			// The header row is already counted in gSize, so only gr.gSize - 1 rows are added. For
			// example, gSize 5 and a group with gSize 4 give 8.
			gSize += gr.gSize - 1;
			sizeChanged = true;
		}
		repaint();
	}

	/**
	 * Collapses a specified group.
	 * 
	 * @param gr
	 *            Group to be collapsed.
	 */
	private void collapse(final ListGroup gr) {
		synchronized (mutex) {
			gr.expanded = false;
			gSize -= gr.gSize - 1;
			sizeChanged = true;
		}
		repaint();
	}

	/**
	 * Processes the currently selected item. Expands an item group, collapses it
	 * or if the item is a leaf, delegates the call to the action listener.
	 */
	protected void action() {
		if (selected != -1) {
			if (isGroupSelected) {
				if (!currentGroup.expanded) {
					// A group with no visible items (gSize 1 is the header alone) is not expanded.
					if (currentGroup.gSize > 1)
						expand(currentGroup);
				} else
					collapse(currentGroup);
			} else if (listener != null)
				listener.actionPerformed( (ListItem) items.elementAt(selected) ); // call
																// event's handler
		}
	}

	/**
	 * Returns the row number at the given y coordinate.
	 */
	protected int findClicked(final int py) {

		// Adding one row pitch before dividing keeps the numerator non-negative just above the
		// first row, so truncation gives -1 there instead of row 0; the gap below a row counts to
		// that row. For example, offset -5, height 16 and spacing 2 give 13/18 - 1 = -1.
		return ( py - ( y + yOffset + vPadding ) + itemHeight + lineSpacing ) / ( itemHeight + lineSpacing ) - 1;

	}

	protected boolean callKeyPressed(final int keyCode) {
		if (!active)
			return false;

		if (keyListener != null)
			if (keyListener.keyPressed(this, keyCode))
				return true;
		if (items.size() == 0)
			return false;
		switch (keyCode) {
		case Keys.SW_UP:
		case Keys.UP:
		case Canvas.KEY_NUM2:
			selectPrevious();
			checkSelected();
			repaint();
			return true;
		case Keys.SW_DOWN:
		case Keys.DOWN:
		case Canvas.KEY_NUM8:
			selectNext();
			checkSelected();
			repaint();
			return true;
		// KEY_NUM3 and KEY_NUM9 jump five rows, clamped to the first and last row instead of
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
		case Keys.SW_SELECT:
		case Keys.SELECT:
		case Keys.LF:
		case Keys.ENTER:
		case Canvas.KEY_NUM5:
			action();
			return true;
		}
		return false;
	}

	protected boolean callKeyReleased(final int keyCode) {
		if (!active)
			return false;
		if (keyListener != null)
			if (keyListener.keyReleased(this, keyCode))
				return true;
		return false;
	}

	protected boolean callPointerPressed(final int px, final int py) {
		if (items.size() == 0)
			return false;

		clickedY = py;
		return true;

	}

	protected boolean callPointerReleased(final int px, final int py) {
		if (items.size() == 0)
			return false;

		// After a drag has been handed to the scrollbar, the release ends the scroll and does not
		// change the selection.
		if (Screen.draggedWidget == this)
			vScroll.callPointerReleased(px, py);
		else {
			final int clicked = findClicked(py);
			// setSelection ignores rows at or past gSize, so this bound does not need to be gSize.
			if ((clicked >= 0) && (clicked < items.size())) {
				if (clicked == gSelected) {
					action();
				} else {
					setSelection(clicked);
					checkSelected();
					repaint();
				}
			}
		}
		return true;
	}

	protected boolean callPointerDragged(final int px, final int py) {
		if (items.size() == 0)
			return false;

		// A drag becomes a scrollbar drag only when the content is taller than the view and the
		// pointer has moved past SCROLL_SENSITIVITY from the press.
		if (contentYSize > ySize)
			if (Screen.draggedWidget == this)
				vScroll.callPointerDragged(px, py);
			else if ( (py - clickedY > Screen.SCROLL_SENSITIVITY)
					|| (py - clickedY < -Screen.SCROLL_SENSITIVITY) ) {
				Screen.draggedWidget = this;
				vScroll.callPointerPressed(px, py);
			}
		return true;

	}

	/**
	 * Removes all items and groups from the list, leaving the empty list with no
	 * selection. Sets graphic fields to blank values.
	 */
	public void removeAll() {
		synchronized (mutex) {
			items.removeAllElements();
			groups.removeAllElements();
			selected = -1;
			gSize = 0;
			gSelected = -1;
			lastGroup = null;
			yOffset = 0;
			sizeChanged = true;
		}
		repaint();
	}

	/**
	 * Determines if a list is empty.
	 * 
	 * @return Returns <code>true</code> if number of list elements is zero,
	 *         otherwise <code>false</code>.
	 */
	public boolean isEmpty() {
		if (items.size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Removes a specified group from the list.
	 * 
	 * @param group
	 *            The group to be removed.
	 */
	public void removeGroup(final ListGroup group) {
		try {
			synchronized (mutex) {
				// Removing the only group is the same as clearing the list.
				if (groups.size() == 1) {
					removeAll();
					return;
				}

				// Header indices and item group indices are shifted while group.index and
				// group.size still hold.
				decGroupIndices(group.groupIndex, group.size);
				for (int i = group.index + group.size; i < items.size(); i++) {
					final ListItem item = (ListItem) items.elementAt(i);
					item.groupIndex--;
				}
				// Items are removed from the end backwards so the remaining indices stay valid.
				// Hidden items and items of a collapsed group never counted in gSize, so they are
				// not subtracted.
				for (int i = group.index + group.size - 1; i > group.index; i--) {
					if (group.expanded) {
						final ListItem item = (ListItem) items.elementAt(i);
						if (item.visible)
							gSize--;
					}
					items.removeElementAt(i);
				}
				// The header is removed last, and its row is taken off gSize below.
				items.removeElementAt(group.index);
				groups.removeElementAt(group.groupIndex);
				lastGroup = (ListGroup) groups.lastElement();

				gSize--;
				setSelection(0);
				sizeChanged = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	/**
	 * Removes an item from the list. Decreases the current item group's size.
	 * 
	 * @param item
	 *            The item to be removed.
	 * @param repaint
	 *            Indicates whether the list is about to be repainted again.
	 */
	public void removeItem(final ListItem item, final boolean repaint) {
		ListGroup group;

		synchronized (mutex) {
			group = (ListGroup) groups.elementAt(item.groupIndex);
			// i is the item's position inside its group, 0 to size - 2. size counts the header, so
			// this throws for the header itself and for items of other groups.
			final int i = items.indexOf(item) - group.index - 1;
			if ( (i < 0) || (i >= group.size - 1) )
				throw new RuntimeException("Index out of bounds.");
			items.removeElement(item);
			group.size--;
			if (item.visible) {
				group.gSize--;
				if (group.expanded)
					gSize--;
			}

			// The removed item was a member of its group, so every following header moves up by
			// one index.
			decGroupIndices(item.groupIndex, +1);

			// The row number drops when the removed item was a shown row above the selection, or
			// when the selection now lies past the last row.
			if (group.index + i + 1 < selected && item.visible || gSelected >= gSize)
				if (group.expanded)
					gSelected--;
			setSelection(gSelected);
			sizeChanged = true;
		}
		if (repaint && group.expanded)
			this.repaint();
	}

	/**
	 * Sets the hidden flag of an item and updates gSize.
	 * Hidden elements are not removed from list.
	 * 
	 * @param item
	 *            The item to be hidden.
	 */
	public void hideItem(final ListItem item) {
		if (!item.visible)
			return; // already hidden
		synchronized (mutex) {
			final int gr = item.groupIndex;
			final ListGroup group = (ListGroup) groups.elementAt(gr);
			final int i = items.indexOf(item) - group.index - 1;
			if ( (i < 0) || (i >= group.size - 1) )
				throw new RuntimeException("Item not found.");

			group.gSize--;
			if (group.expanded)
				gSize--;
			item.visible = false;

			// The same row adjustment as in removeItem applies, because a hidden item leaves the
			// row count.
			if (group.index + i + 1 < selected || gSelected >= gSize)
				if (group.expanded)
					gSelected--;
			setSelection(gSelected);
		}
		sizeChanged = true;
	}

	/**
	 * Clears the hidden flag of an item and updates gSize.
	 * Hidden elements are not removed from list.
	 * 
	 * @param item
	 *            The item to be shown.
	 */
	public void showItem(final ListItem item) {
		synchronized (mutex) {
			if (item.visible)
				return; // not hidden
			final int gr = item.groupIndex;
			final int i = items.indexOf(item);
			final ListGroup group = (ListGroup) groups.elementAt(gr);

			group.gSize++;
			if (group.expanded)
				gSize++;
			item.visible = true;
			if (i < selected)
				if (group.expanded)
					gSelected++;
			setSelection(gSelected);
		}
		sizeChanged = true;
	}

	/**
	 * Adds an item to a specified group and increases its size. Shifts the group
	 * indices of the groups which are below the group containing the
	 * element.
	 * 
	 * @param gr
	 *            Index of the group to add the item.
	 * @param i
	 *            Index of the item to be inserted.
	 * @param item
	 *            The new item which is to be added.
	 */
	public void insertItem(final int gr, final int i, final ListItem item) {
		ListGroup group;
		synchronized (mutex) {
			item.groupIndex = gr;
			group = (ListGroup) groups.elementAt(gr);
			// i ranges from 0 to the item count, and i equal to the count appends at the end of
			// the group. The item goes after the header, for example at 5 when group.index is 4
			// and i is 0.
			if ( (i < 0) || (i > group.size - 1) )
				throw new RuntimeException("Invalid insertion index.");
			group.size++;
			if (item.visible)
				group.gSize++;
			items.insertElementAt(item,
						group.index + i + 1);
			incGroupIndices(gr, +1);

			if (group.expanded && item.visible)
				gSize++;
			// A raw selection at or after the insertion point shifts by one. Its row shifts too when
			// the new item is displayed.
			if (group.index + i + 1 <= selected) {
				selected++;
				if (group.expanded && item.visible) {
					gSelected++;
					checkSelected();
				}
			}
			sizeChanged = true;
		}
		if (group.expanded)
			this.repaint();
	}

	/**
	 * Adds an item to the end of the last group. If the last group is
	 * expanded, increases its actual item count.
	 * 
	 * @param item
	 *            Item to be added.
	 */
	public void appendItem(final ListItem item) {
		synchronized (mutex) {
			if (lastGroup == null)
				throw new RuntimeException("No groups created.");
			// A group's size is 0 only while its header is being appended, so the row height comes
			// from the header.
			if (lastGroup.size == 0)
				itemHeight = item.height();
			items.addElement(item);
			if (lastGroup.expanded && item.visible)
				gSize++;
			if (item.visible)
				lastGroup.gSize++;
			lastGroup.size++;
			// Appended items always belong to the newest group.
			item.groupIndex = groups.size() - 1;
			sizeChanged = true;
		}
		if (lastGroup.expanded)
			this.repaint();
	}

	/**
	 * Adds a new group to the top level of a list, by appending a groupItem to
	 * the end of the list.
	 * 
	 * @param group
	 *            The group to be inserted.
	 */
	public void appendGroup(final ListGroup group) {
		synchronized (mutex) {
			lastGroup = group;
			// The header index is taken before appendItem adds the header to items.
			group.index = items.size();
			// The first group appended to an empty list becomes the selection.
			if (gSelected == -1) {
				selected = 0;
				gSelected = 0;
				isGroupSelected = true;
				currentGroup = lastGroup;
			}
			groups.addElement(lastGroup);
			appendItem(group);
			gSize++;
		}
		repaint();
	}

	/**
	 * Determines if the current selection is a group header.
	 * 
	 * @return <code>true</code>: user has selected a group item,
	 *         <code>false</code> otherwise.
	 */
	public boolean isGroupSelected() {
		return isGroupSelected;
	}

	/**
	 * Gets the group in which the current selection is located.
	 * 
	 * @return the group of currently selected element.
	 */
	public ListGroup getCurrentGroup() {
		return currentGroup;
	}

	/**
	 * Gets the currently selected list item, which may also be a group item.
	 * 
	 * @return the currently selected item.
	 */
	public ListItem getSelectedItem() {
		return (ListItem) items.elementAt(selected);
	}

	/**
	 * Gets the data of an item specified by group index and relative item index
	 * inside the group. To access group object, use {@link GroupedList#groups}.
	 * 
	 * @param gr
	 *            Group index.
	 * @param k
	 *            Item index relative to the group.
	 * @return the item.
	 */
	public ListItem getItem(final int gr, final int k) {
		final ListGroup group = (ListGroup) groups.elementAt(gr);
		// The +1 skips the group header, so k = 0 is the first item.
		return (ListItem) items.elementAt(group.index + k + 1);
	}

	/**
	 * Returns the number of items in a group.
	 * 
	 * @param group
	 *            Group index to get its number of items.
	 * @return Number of items in a group.
	 */
	public int getItemCount(final int group) {
		return ( (ListGroup) groups.elementAt(group) ).size - 1;
	}

	/**
	 * Sets the event handler for this group info list. If there was a listener
	 * before, it will be replaced by <code>l</code>.
	 * 
	 * @param l
	 *            New event handler for this group info list.
	 */
	public void setActionListener(final GroupedListActionListener l) {
		listener = l;
	}

	public void scroll(final int delta) {
		// Scrolling is applied only while this list is the dragged widget. The clamping is the
		// same as in checkSelected.
		if (Screen.draggedWidget != this)
			return;
		synchronized (mutex) {
			yOffset += delta;
			if (yOffset + y + contentYSize < yMax)
				yOffset = yMax - contentYSize - y;
			if (yOffset > 0)
				yOffset = 0;
			vScroll.setYOffset(yOffset);
		}
		repaint();
	}

	public void select(final int k) {
		setSelection(k);
		repaint();
	}

}
