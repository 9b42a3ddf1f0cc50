/*
 * Scrollable container that keeps its child widgets in a list, has a Layout place them from its
 * padded origin shifted by a vertical offset, and moves focus among them. Every change to the
 * offset is clamped so content never scrolls past either end, then given to the vertical scroll
 * bar and applied through setChildrenPositions. Key and pointer events go to the focused widget
 * first, then to the key listener, and only then drive navigation or scrolling.
 * viewPortSizeChanged must run first, since setPosition, setSize and paint do their layout work
 * only once initialized is set.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container that can place components using a custom layout. <br>
 * All classes derived from Screen, Container or Panel are thread safe. 
 * <hr> 
 */
public class Panel extends Container implements Scrollable
{
	/**
	 * Pixels moved per up or down key press when the focused widget extends past the visible area.
	 */
	private static final int scrollSize = 20;
	/**
	 * Children in list order; navigation walks this order, and paint stops at the first widget
	 * starting below the clip, so widgets are expected top to bottom.
	 */
	Vector widgets = new Vector();
	/**
	 * contentYSize is the full height of the laid-out children, compared with ySize to bound
	 * scrolling; actualXSize is the content width, and the scroll bar sits at its right edge.
	 */
	protected int contentYSize, actualXSize;
	/**
	 * Vertical scroll offset, zero at the top and negative when scrolled down, kept between ySize
	 * - contentYSize and 0.
	 */
	private int yOffset = 0, xOffset = 0;
	private Widget focusedWidget;
	private Layout layout;
	private VerticalScrollBar vScroll = new VerticalScrollBar(this);
	/**
	 * Clip rectangle saved by paint and paintComponent so it can be restored after a child changes
	 * it.
	 */
	private int cx, cy, cw, ch, cYMax;
	/**
	 * Y of the last pointer press, the start point for the drag threshold in callPointerDragged.
	 */
	private int clickedY;
	/**
	 * When true, up and down wrap from the last widget to the first and back.
	 */
	private boolean rollover;

	public Panel(Container parent, Layout layout)
	{
		super(parent);
		this.layout = layout;
		// Gives the layout its back reference before any other call reaches it.
		layout.setPanel(this);
	}

	protected void viewPortSizeChanged(int vXSize, int vYSize)
	{
		synchronized (mutex)
		{
			layout.viewPortSizeChanged(vXSize, vYSize);
			// pack runs after the layout knows the new size and before the scroll bar is sized
			// from contentYSize.
			pack();
			initVScroll();
			initialized = true;
		}
	}

	protected void setPosition(int x, int y)
	{
		synchronized (mutex)
		{
			super.setPosition(x, y);
			// Before the first viewPortSizeChanged the layout has no size, so only the panel's own
			// position is stored.
			if (initialized)
			{
				layout.setChildrenPositions(x + hPadding + xOffset,
										    y + vPadding + yOffset);
				initVScroll();
			}
		}
	}

	protected void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Visibility goes to every child, whereas setActive passes activity only to the focused
		// one.
		for (int i = 0; i < widgets.size(); i++)
			((Widget) widgets.elementAt(i)).setVisible(visible);
	}

	protected void setActive(boolean active)
	{
		super.setActive(active);
		if (focusedWidget != null) focusedWidget.setActive(active);
	}

	protected void notifySizeChanged()
	{
		synchronized (mutex)
		{
			layout.childrenChanged();
			// The focused widget needs its new coordinates before checkFocused measures it; if
			// that call moves the offset, children are placed a second time.
			layout.setChildrenPositions(x + hPadding + xOffset,
										y + vPadding + yOffset);
			if (checkFocused())
			{
				layout.setChildrenPositions(x + hPadding + xOffset,
											y + vPadding + yOffset);
			}
			initVScroll();
		}
	}

	protected void pack()
	{
		// to be implemented in derived classes
	}

	/**
	 * Shifts yOffset so the focused widget shows in the padded view, clamps it, updates the scroll
	 * bar, and returns true when the offset may have changed, telling the caller to place the
	 * children again.
	 */
	private boolean checkFocused()
	{
		if (focusedWidget == null) return false;
		// A widget reaching both above and below the view is left as is, and then the clamps and
		// scroll bar update are skipped too.
		if (focusedWidget.y < y + vPadding
			&& focusedWidget.y + focusedWidget.ySize > y + ySize - vPadding)
		{
			return false;
		}
		boolean result = false;
		if (focusedWidget.y + focusedWidget.ySize > y + ySize - vPadding)
		{
			if (focusedWidget.ySize > ySize)
			{
				// Taller than the view: its top goes to y + vPadding; with y 0, vPadding 2 and top
				// 50, yOffset drops by 48.
				yOffset -= focusedWidget.y - (y + vPadding);
			}
			else
			{
				// Otherwise its bottom goes to y + ySize - vPadding; with y 0, ySize 100, vPadding
				// 2, top 90 and height 20, yOffset drops by 12 and the bottom lands at 98.
				yOffset -= focusedWidget.y + focusedWidget.ySize - y - ySize
						   + vPadding;
			}
			result = true;
		}
		else if (focusedWidget.y < y + vPadding)
		{
			if (focusedWidget.ySize > ySize)
			{
				// With y 0, ySize 100, vPadding 2, top -150 and height 200, the bottom at 50 rises
				// by 46 to 96.
				yOffset += y + ySize - (focusedWidget.y + focusedWidget.ySize + vPadding)
						   - vPadding;
			}
			else
			{
				yOffset += y - focusedWidget.y + vPadding;
			}
			result = true;
		}
		// The bottom clamp runs before the top clamp, so content shorter than the view ends at
		// offset 0: contentYSize 80 and ySize 100 give 20 first, then 0.
		if (yOffset + contentYSize < ySize)
		{
			yOffset = ySize - contentYSize;
			result = true;
		}
		if (yOffset > 0)
		{
			yOffset = 0;
			result = true;
		}
		vScroll.setYOffset(yOffset);
		return result;
	}

	private int getFocusedWidgetIndex()
	{
		// -1 when nothing is focused or the focused widget is not in the list.
		return widgets.indexOf(focusedWidget);
	}

	protected void loadCommands()
	{
		if (focusedWidget != null) focusedWidget.loadCommands();
		super.loadCommands();
	}

	/**
	 * Moves the active state from the old to the new widget, but only while the panel itself is
	 * active; null clears focus.
	 */
	private void setFocus(Widget control)
	{
		if (focusedWidget != null && active) focusedWidget.setActive(false);
		focusedWidget = control;
		if (control != null && active) focusedWidget.setActive(true);
	}

	private void setFocus(int index)
	{
		setFocus(((Widget) widgets.elementAt(index)));
	}

	private void initVScroll()
	{
		// Zero content height means nothing has been laid out, so the scroll bar keeps its
		// previous setup.
		if (contentYSize != 0)
		{
			vScroll.init(x + actualXSize, y, ySize, ySize, contentYSize, yOffset);
		}
	}

	public void scroll(int delta)
	{
		// Deltas count only while this panel owns the drag, which callPointerDragged sets.
		if (Screen.draggedWidget != this) return;
		synchronized (mutex)
		{
			yOffset += delta;
			if (yOffset + contentYSize < ySize)
			{
				yOffset = ySize - contentYSize;
			}
			if (yOffset > 0) yOffset = 0;
			vScroll.setYOffset(yOffset);
			layout.setChildrenPositions(x + hPadding + xOffset,
										y + vPadding + yOffset);
		}
		repaint();
	}

	protected void paint(Graphics g, boolean parentRepaint)
	{
		if (!initialized) return;
		Widget.screen.paintMenuBar(g, false);
		g.setClip(x, y, xSize, ySize);
		paintBackground(g);
		if (vScrollVisible) vScroll.paint(g);
		// The selection is drawn behind the focused widget, before the children; containers and
		// disabled widgets get none.
		if (active && focusedWidget != null && focusedWidget.enabled
			&& !(focusedWidget instanceof Container))
		{
			Screen.paintSelection(g, focusedWidget.x, focusedWidget.y,
								  focusedWidget.xSize, focusedWidget.ySize);
		}
		// Children are clipped to the content width inside the horizontal padding, at full panel
		// height.
		g.clipRect(x + hPadding, y, actualXSize - 2 * hPadding, ySize);
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();
		cYMax = cy + ch;
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget c = (Widget) widgets.elementAt(i);
			int ctlYMax = c.y + c.ySize;
			if (ctlYMax > cy && c.y < cYMax)
			{
				// Each child gets the saved clip back, since a child's paint may narrow it.
				g.setClip(cx, cy, cw, ch);
				c.paint(g, true);
			}
			if (c.y > cYMax) break;
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Repaints one widget alone, searching direct children and nested containers, clipped to the
	 * padded area; it returns at the first direct match.
	 */
	protected void paintComponent(Graphics g, Widget component)
	{
		if (!visible) return;
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();
		g.clipRect(x + hPadding, y + vPadding, actualXSize - 2 * hPadding,
				   ySize - 2 * vPadding);
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget) widgets.elementAt(i);
			if (component == w)
			{
				component.paint(g, false);
				g.setClip(cx, cy, cw, ch);
				return;
			}
			else if (w instanceof Container)
			{
				((Container) w).paintComponent(g, component);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * If the focused widget's bottom is in view, focus moves to the next suitable widget in list
	 * order; otherwise the view scrolls down by scrollSize. Returns false when nothing changed.
	 */
	private boolean down()
	{
		if (focusedWidget.y + focusedWidget.ySize <= y + ySize - vPadding)
		{
			int index = getFocusedWidgetIndex();
			int ref = index;
			Widget c = null;
			while (true)
			{
				index++;
				if (index >= widgets.size())
				{
					if (rollover)
					{
						index = 0;
					}
					else
					{
						return false;
					}

				}
				// Reaching the start index again after a rollover loop means no candidate exists.
				if (ref == index)
				{
					break;
				}
				else
				{
					c = (Widget) widgets.elementAt(index);
					// stop at an enabled widget or at one reaching below the visible area
					if (c.enabled || c.y + c.ySize > y + ySize - vPadding)
					{
						break;
					}
				}
			}
			if (ref == index) return false;
			// A disabled widget reaching below the view can take focus here, so the next press
			// scrolls through it.
			setFocus(c);
			if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
					 y + vPadding + yOffset);
		}
		else
		{
			// With ySize 100, contentYSize 130 and yOffset -20, it becomes -40, then is clamped to
			// -30 so the content's end stays at the view's bottom.
			yOffset -= scrollSize;
			if (yOffset + contentYSize < ySize)
			{
				yOffset = ySize - contentYSize;
			}
			vScroll.setYOffset(yOffset);
			layout.setChildrenPositions(x + hPadding + xOffset,
										y + vPadding + yOffset);
		}
		repaint();
		return true;
	}

	/**
	 * Mirror of down: moves to the previous suitable widget while the focused widget's top is in
	 * view, else scrolls up by scrollSize, stopping at offset 0.
	 */
	private boolean up()
	{
		if (focusedWidget.y >= y + vPadding)
		{
			int index = getFocusedWidgetIndex();
			int ref = index;
			Widget c = null;
			while (true)
			{
				index--;
				if (index < 0)
				{
					if (rollover)
					{
						index = widgets.size() - 1;
					}
					else
					{
						return false;
					}

				}
				if (ref == index)
				{
					break;
				}
				else
				{
					c = (Widget) widgets.elementAt(index);
					// stop at an enabled widget or at one reaching above the visible area
					if (c.enabled || c.y < y + vPadding)
					{
						break;
					}
				}
			}
			if (ref == index) return false;
			setFocus(c);
			if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
					 y + vPadding + yOffset);
		}
		else
		{
			yOffset += scrollSize;
			if (yOffset > 0) yOffset = 0;
			vScroll.setYOffset(yOffset);
			layout.setChildrenPositions(x + hPadding + xOffset,
										y + vPadding + yOffset);
		}
		repaint();
		return true;
	}

	protected boolean callKeyPressed(int keyCode)
	{
		if (!active) return false;
		if (focusedWidget != null && focusedWidget.callKeyPressed(keyCode))
		{
			return true;
		}
		if (keyListener != null && keyListener.keyPressed(this, keyCode))
		{
			return true;
		}
		switch (keyCode)
		{
			case Keys.SW_DOWN:
			case Keys.DOWN:
				if (focusedWidget == null) return false;
				return down();

			case Keys.SW_UP:
			case Keys.UP:
				if (focusedWidget == null) return false;
				return up();
			default:
				return false;
		}
	}

	protected boolean callKeyReleased(int keyCode)
	{
		if (!active) return false;
		if (focusedWidget != null && focusedWidget.callKeyReleased(keyCode))
		{
			return true;
		}
		if (keyListener != null && keyListener.keyReleased(this, keyCode))
		{
			return true;
		}
		return false;
	}

	protected boolean callKeyRepeated(int keyCode)
	{
		if (!active) return false;
		if (focusedWidget != null && focusedWidget.callKeyRepeated(keyCode))
		{
			return true;
		}
		if (keyListener != null && keyListener.keyRepeated(this, keyCode))
		{
			return true;
		}
		// Held arrow keys repeat navigation as if pressed again, after the widget and listener had
		// their chance.
		if (keyCode == Keys.SW_DOWN || keyCode == Keys.DOWN
			|| keyCode == Keys.SW_UP || keyCode == Keys.UP)
		{
			return callKeyPressed(keyCode);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the first widget in list order whose interior holds the point; edges fail the strict
	 * comparisons, and null means none.
	 */
	private Widget findWidget(int px, int py)
	{
		Widget c = null;
		for (int i = 0; i < widgets.size(); i++)
		{
			c = (Widget) widgets.elementAt(i);
			if (c.x < px && c.x + c.xSize > px && c.y < py && c.y + c.ySize > py)
			{
				break;
			}
			else
			{
				c = null;
			}
		}
		return c;
	}

	protected boolean callPointerPressed(int px, int py)
	{
		// Stored for every press, even one a child consumes, as the start of a possible drag.
		clickedY = py;
		if (focusedWidget != null && focusedWidget.x < px && focusedWidget.x + focusedWidget.xSize > px
			&& focusedWidget.y < py && focusedWidget.y + focusedWidget.ySize > py)
		{
			return focusedWidget.callPointerPressed(px, py);
		}
		Widget c = findWidget(px, py);
		if (c == null) return false;
		// Only Scrollable children take focus on press; others return false and may take focus on
		// release.
		if (c instanceof Scrollable)
		{
			setFocus(c);
			if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
					 y + vPadding + yOffset);
			c.callPointerPressed(px, py);
			parent.repaint();
			return true;
		}
		return false;
	}

	protected boolean callPointerReleased(int px, int py)
	{
		// During a panel drag the release goes to the scroll bar and the method still returns
		// false.
		if (Screen.draggedWidget == this)
		{
			vScroll.callPointerReleased(px, py);
		}
		else if (focusedWidget != null && focusedWidget.x < px
				 && focusedWidget.x + focusedWidget.xSize > px
				 && focusedWidget.y < py && focusedWidget.y + focusedWidget.ySize > py)
		{
			return focusedWidget.callPointerReleased(px, py);
		}
		else
		{
			Widget c = findWidget(px, py);
			if (c != null && c.enabled)
			{
				setFocus(c);
				if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
						 y + vPadding + yOffset);
				repaint();
				return true;
			}
		}
		return false;
	}

	protected boolean callPointerDragged(int px, int py)
	{
		if (Screen.draggedWidget == this)
		{
			vScroll.callPointerDragged(px, py);
			return true;
		}
		else if (focusedWidget != null && focusedWidget.x < px
				 && focusedWidget.x + focusedWidget.xSize > px
				 && focusedWidget.y < py && focusedWidget.y + focusedWidget.ySize > py)
		{
			if (focusedWidget.callPointerDragged(px, py)) return true;
		}
		// A drag no child takes becomes a panel scroll only when content is taller than the view
		// and the pointer has moved more than Screen.SCROLL_SENSITIVITY pixels from the press.
		if (contentYSize > ySize)
		{
			if (py - clickedY > Screen.SCROLL_SENSITIVITY
				|| py - clickedY < -Screen.SCROLL_SENSITIVITY)
			{
				// From here on, drags and the release go to the scroll bar, and scroll accepts
				// deltas.
				Screen.draggedWidget = this;
				vScroll.callPointerPressed(px, py);
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the wanted size in dXSize and dYSize, ignoring a repeat; once initialized, the layout
	 * gets the current xSize and ySize, and the parent is told outside the lock.
	 */
	public void setSize(int x, int y)
	{
		synchronized (mutex)
		{
			if (x == dXSize && y == dYSize) return;
			this.dXSize = x;
			this.dYSize = y;
			if (initialized)
			{
				layout.viewPortSizeChanged(xSize, ySize);
				layout.setChildrenPositions(this.x + hPadding + xOffset,
											this.y + vPadding + yOffset);
				initVScroll();
			}
		}
		if (initialized) parent.notifySizeChanged();
		if (initialized) repaint();
	}

	public void snapToBottom()
	{
		synchronized (mutex)
		{
			// Puts the content's end at the view's bottom: ySize 100 and contentYSize 250 give
			// -150; shorter content is held at 0 by the next clamp.
			yOffset = ySize - contentYSize;
			if (yOffset + contentYSize < ySize)
			{
				yOffset = ySize - contentYSize;
			}
			if (yOffset > 0) yOffset = 0;
			layout.setChildrenPositions(x + hPadding + xOffset,
										y + vPadding + yOffset);
			initVScroll();
		}
		repaint();
	}

	/**
	 * Returns the panel's own list, so edits to it bypass layout and focus updates.
	 */
	public Vector getWidgets()
	{
		return widgets;
	}

	public void append(Widget widget)
	{
		synchronized (mutex)
		{
			widgets.addElement(widget);
			if (initialized)
			{
				widget.viewPortSizeChanged(actualXSize - 2 * hPadding,
										   ySize - 2 * vPadding);
				if (visible) widget.setVisible(true);
				layout.childrenChanged();
				layout.setChildrenPositions(x + hPadding + xOffset,
											y + vPadding + yOffset);
			}
			// The new widget takes focus when it is the first, when there is none, or when the
			// current one is disabled and the new one ends above the panel's bottom edge.
			if (widgets.size() == 1 || focusedWidget == null
				|| (!focusedWidget.enabled && widget.y + widget.ySize < y + ySize))
			{
				setFocus(widget);
				if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
						 y + vPadding + yOffset);
			}
			if (initialized) initVScroll();
		}
		repaint();
	}

	public void remove(Widget widget)
	{
		int index = widgets.indexOf(widget);
		if (index == -1) return;
		remove(index);
	}

	/**
	 * Keeps focus on the same widget or the nearest earlier enabled one; an index out of range
	 * raises ArrayIndexOutOfBoundsException from Vector.
	 */
	public void remove(int i)
	{
		synchronized (mutex)
		{
			Widget control = (Widget) widgets.elementAt(i);
			int focusedIndex = getFocusedWidgetIndex();
			control.setActive(false);
			control.setVisible(false);
			widgets.removeElementAt(i);
			layout.childrenChanged();
			if (widgets.size() == 0)
			{
				setFocus(null);
			}
			else
			{
				if (initialized)
				{
					layout.setChildrenPositions(x + hPadding + xOffset,
					 							y + vPadding + yOffset);
				}
				int count = widgets.size();
				// Removing before the focused widget shifts its index, which the first decrement
				// undoes: with A, B, C and C focused, removing A gives index 1, still C. Removing
				// the focused last widget starts the search just before it.
				if (i < focusedIndex || focusedIndex == count)
				{
					while (--focusedIndex >= 0
						   && !((Widget) widgets.elementAt(focusedIndex)).enabled)
					{
					}
				}
				// A disabled choice, or no earlier focus (index -1), clears focus.
				if (focusedIndex >= 0 && ((Widget) widgets.elementAt(focusedIndex)).enabled)
				{
					setFocus(focusedIndex);
					if (initialized && checkFocused())
					{
						layout.setChildrenPositions(x + hPadding + xOffset,
													y + vPadding + yOffset);
					}
				}
				else
				{
					setFocus(null);
				}
			}
			initVScroll();
			// With no focused widget the soft key commands are rebuilt.
			if (focusedWidget == null) Widget.reloadCommands();
		}
		repaint();
	}

	public void removeAll()
	{
		setFocus(null);
		for (int i = 0; i < widgets.size(); i++)
			((Widget) widgets.elementAt(i)).setVisible(false);
		widgets.removeAllElements();
	}

	/**
	 * Reports the active state, not visibility.
	 */
	public boolean isShown()
	{
		return active;
	}

	/**
	 * Also scrolls the new focus into view; repaints only while active.
	 */
	public void setFocusedWidget(Widget c)
	{
		setFocus(c);
		if (checkFocused()) layout.setChildrenPositions(x + hPadding + xOffset,
				 y + vPadding + yOffset);
		if (active) repaint();
	}

	public int getItemCount()
	{
		return widgets.size();
	}

	public Widget getFocusedWidget()
	{
		return focusedWidget;
	}

	public void setRollover(boolean rollover)
	{
		this.rollover = rollover;
	}
}
