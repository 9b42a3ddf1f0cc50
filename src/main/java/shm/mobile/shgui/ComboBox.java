/*
 * A drop-down selector: closed, it shows an optional caption above a frame holding the current
 * item; opened, it grows by a list area below that frame with the selected row highlighted and a
 * select/cancel menu bar. computeSize derives the closed height and, when open, a list height
 * capped by the parent's free space, and setOpen makes the parent lay out again after each change.
 * Key and pointer handlers move the selection, scroll the list through yOffset and a
 * VerticalScrollBar, and report the index to the listener when a choice is confirmed.
 * lastSelectedIndex keeps the selection from when the list opened so that cancelling restores it.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.ComboBoxActionListener;

public class ComboBox extends Widget implements Scrollable
{
  /**
   * Soft-key labels, looked up once when the class loads and shown in the menu bar only while the
   * list is open.
   */
  private static final String LshGUICmdSelect = Labels.getLabel("shGUICmdSelect");
  private static final String LshGUICmdCancel = Labels.getLabel("shGUICmdCancel");

  protected String caption = null;
  /**
   * Painted and given pointer events only while the open list is taller than its shown area
   * (itemsYSize > dItemsYSize).
   */
  private VerticalScrollBar vScroll = new VerticalScrollBar(this);
  /**
   * -1 means no item; addItem sets it to 0 when the first item arrives.
   */
  private int selectedIndex = -1;
  private Vector items = new Vector();
  private boolean open = false;
  /**
   * closedYSize is the height without the list, dItemsYSize the shown list height, itemsYSize the
   * full list height, itemsXSize the list width left of the scroll bar, yOffset the list's scroll
   * (0 or negative), dItemsY the top of the list area, clickedY the last pressed y.
   */
  private int closedYSize, dItemsYSize, itemsYSize, itemsXSize, yOffset, dItemsY, clickedY, itemHeight, lastSelectedIndex;
  private ComboBoxActionListener listener = null;

  public ComboBox(Panel parent)
  {
    super(parent);
  }

  public ComboBox(Panel parent, String caption)
  {
    super(parent);
    // Only this constructor sets the padding; the single-argument one keeps Widget's values.
    hPadding = 5;
    vPadding = 4;
    this.caption = caption;
    title = caption;
  }

  /**
   * The width comes from the viewport and the height is computed; initialized gates painting and
   * the parent notifications in addItem and setCaption.
   */
  protected void viewPortSizeChanged(int vXSize, int vYSize)
  {
    synchronized(mutex)
    {
      xSize = vXSize;
      computeSize();
      initialized = true;
    }
  }

  private void computeSize()
  {
    // With a 14 px bold font and vPadding 4: itemHeight is 16 and ySize is 14 + 8 + 8 = 30, plus
    // the small font's height when there is a caption.
    itemHeight = screen.fontSmallBold.getHeight() + 2;
    ySize = screen.fontSmallBold.getHeight() + 8 + 2 * vPadding;
    if(caption != null)
      ySize += screen.fontSmall.getHeight();
    closedYSize = ySize;
    if(open)
    {
      // Whole rows fitting half of the parent's space below the box. Example: parent 300,
      // closedYSize 42, vPadding 4, itemHeight 16: (258 / 2 - 8) = 121, 121 / 16 = 7 rows, 112 + 8
      // + 4 = 124. Five items give itemsYSize 92, so 92 is used instead.
      dItemsYSize = ((parent.ySize - closedYSize) / 2 - 2 * vPadding) / itemHeight * itemHeight + 2 * vPadding + 4;
      itemsYSize = items.size() * itemHeight + 2 * vPadding + 4;
      dItemsYSize = dItemsYSize > itemsYSize ? itemsYSize : dItemsYSize;
      ySize += dItemsYSize;
      itemsXSize = xSize - 8;
      // Leaves 4 px for the scroll bar when not all rows fit.
      if(itemsYSize > dItemsYSize)
        itemsXSize -= 4;
    }
  }

  protected void setPosition(int x, int y)
  {
    synchronized(mutex)
    {
      super.setPosition(x, y);
      // The list starts where the selected-item frame ends (y + 4 + closedYSize - 8).
      dItemsY = y + closedYSize - 4;
    }
  }

  protected void setActive(boolean active)
  {
    super.setActive(active);
    // Losing focus while open acts as cancel.
    if(!active && open)
    {
      selectedIndex = lastSelectedIndex;
      setOpen(false);
    }
  }

  /**
   * Shifts yOffset so the selected row lies inside the padded list band. Example: dItemsYSize 124,
   * vPadding 4, itemHeight 16, yOffset 0, row 8: the row's bottom is 144 below the band top
   * against a band height of 116, so yOffset drops by 28 to -28.
   */
  private void checkSelected()
  {
    int yItems = y + closedYSize - vPadding;
    int ySelectedItem = yOffset + yItems + vPadding + selectedIndex * itemHeight;
    if(ySelectedItem < yItems + vPadding)
      yOffset += yItems + vPadding - ySelectedItem;
    else if(ySelectedItem + itemHeight > yItems + dItemsYSize - vPadding)
      yOffset -= (ySelectedItem + itemHeight) - (yItems + dItemsYSize - vPadding);
    if(open && itemsYSize > dItemsYSize)
      vScroll.setYOffset(yOffset);
  }

  /**
   * Out-of-range indexes throw; the key and pointer callers check bounds first.
   */
  private void setSelected(int index)
  {
    if(index >= 0 && index < items.size())
    {
      selectedIndex = index;
      checkSelected();
      repaint();
    }
    else
      throw new RuntimeException("Index out of bounds.");
  }

  private void itemSelected(int index)
  {
    if(listener != null)
      listener.itemSelected(index);
  }

  /**
   * Runs before each scroll-bar paint so the bar follows the current position, sizes and yOffset.
   */
  void initVScroll()
  {
    vScroll.init(x + itemsXSize, dItemsY, dItemsYSize - 2, dItemsYSize, itemsYSize, yOffset);
  }

  private void setOpen(boolean open)
  {
    // A combo with no selected item does not open.
    if(open && selectedIndex == -1)
      return;
    this.open = open;
    computeSize();
    // Recorded on every open and close, so a cancel restores the choice held when the list opened.
    lastSelectedIndex = selectedIndex;
    if(open)
      checkSelected();
    parent.notifySizeChanged();
    parent.repaint();
  }

  /**
   * Works only while this combo owns the drag; yOffset is clamped to [dItemsYSize - itemsYSize,
   * 0], e.g. -48..0 for 172 and 124.
   */
  public void scroll(int delta)
  {
    if(Screen.draggedWidget != this)
      return;
    synchronized(mutex)
    {
      yOffset += delta;
      if(yOffset > 0)
        yOffset = 0;
      else if(yOffset + itemsYSize < dItemsYSize)
        yOffset = dItemsYSize - itemsYSize;
      vScroll.setYOffset(yOffset);
    }
    repaint();
  }

  /**
   * Ignored: computeSize alone decides whether the list shows a scroll bar.
   */
  public void setScrollBarsVisible(boolean vScroll, boolean hScroll){}

  protected void paint(Graphics g, boolean parentRepaint)
  {
    if(!initialized)
      return;
    // The selected-item frame is inset 4 px at top and bottom and is moved below the caption when
    // there is one.
    int by = y + 4, bySize = closedYSize - 8;
    g.clipRect(x, y, xSize, ySize);
    // Caption
    if(caption != null)
    {
      // The caption is drawn only on a full parent repaint.
      if(parentRepaint)
      {
        g.setColor(Theme.colorComboCaption);
        g.setFont(screen.fontSmall);
        g.drawString(caption, x+4, y+3, Graphics.TOP | Graphics.LEFT);
      }
      by += screen.fontSmall.getHeight();
      bySize -= screen.fontSmall.getHeight();
    }
    // Selected item
    screen.paintSelection(g, Theme.comboText, x + 4, by, xSize - 8, bySize);

    g.setFont(screen.fontSmallBold);
    g.setColor(Theme.colorComboText);
    if(selectedIndex != -1)
      g.drawString(items.elementAt(selectedIndex).toString(), x + 4 + hPadding, by + vPadding, Graphics.TOP | Graphics.LEFT);
    if(open)
    {
      // Items
      screen.paintSelection(g, Theme.comboOpen, x + 4, dItemsY, xSize - 8, dItemsYSize);
      if(itemsYSize > dItemsYSize)
      {
        initVScroll();
        vScroll.paint(g);
      }
      g.setColor(Theme.colorComboTextOpen);
      paintItems(g);
    }
  }

  private void paintItems(Graphics g)
  {
    // Rows scrolled partly out of the band are cut at its edges.
    g.clipRect(x + 12, dItemsY + vPadding,
               itemsXSize - 16, dItemsYSize - 2 * vPadding);
    // Starts at yOffset above the band and stops after the first row that begins below its bottom.
    int yItem = yOffset + dItemsY + vPadding;
    for(int i=0; i<items.size() && yItem <= dItemsY + dItemsYSize - vPadding; yItem += itemHeight, i++)
    {
      if(i == selectedIndex)
        screen.paintSelection(g, x + 12, yItem, itemsXSize - 16, itemHeight);
      g.drawString(items.elementAt(i).toString(), x + 12 + hPadding, yItem + itemHeight - 1,
                   Graphics.BOTTOM | Graphics.LEFT);
    }
    // Drawn here so the select and cancel labels appear only while the list is open.
    screen.paintMenuBar(g, false, LshGUICmdSelect, LshGUICmdCancel);
  }

  /**
   * Hit tests run in order: end of a drag, the scroll-bar strip, the closed box, then the list
   * rows.
   */
  protected boolean callPointerReleased(int px, int py)
  {
    clickedY = py;
    if(Screen.draggedWidget == this)
    {
      vScroll.callPointerReleased(px, py);
      return true;
    }
    // A 4 px strip at the scroll bar's x, beside the items, goes to the shown scroll bar.
    if(open && itemsYSize > dItemsYSize && py >= dItemsY && px > x + itemsXSize - 2 && px < x + itemsXSize - 2 + 4)
    {
      vScroll.callPointerPressed(px, py);
      return true;
    }
    // A tap on the closed box toggles the list; closing this way restores lastSelectedIndex, like
    // cancel.
    if(px > x + 4 && px < x + xSize - 4 &&
       py < y + closedYSize - 4 && py > y + closedYSize - 2 * vPadding - screen.fontSmallBold.getHeight() - 4)
    {
      if(open)
        selectedIndex = lastSelectedIndex;
      setOpen(!open);
      return true;
    }
    if(px > x + 12 && px < x + xSize - 24 && py > dItemsY + vPadding && py < dItemsY + dItemsYSize - vPadding)
    {
      // Row counted from the first item, scroll included: a distance of 40 with itemHeight 16
      // gives (40 + 16) / 16 - 1 = 2.
      int clickedItem = (py - vPadding - dItemsY - yOffset + itemHeight) / itemHeight - 1;
      // Tapping the row that is already selected confirms it and closes the list.
      if(selectedIndex == clickedItem)
      {
        setOpen(false);
        itemSelected(selectedIndex);
        return true;
      }
      else if(clickedItem >= 0 && clickedItem < items.size())
      {
        setSelected(clickedItem);
        return true;
      }
    }
    return false;
  }

  protected boolean callPointerPressed(int px, int py)
  {
    // Only records y; callPointerDragged measures movement from it.
    clickedY = py;
    return false;
  }

  /**
   * Once the pointer moves more than SCROLL_SENSITIVITY from the press, this combo becomes the
   * dragged widget and later moves go to the scroll bar.
   */
  protected boolean callPointerDragged(int px, int py)
  {
    if(open)
    {
      if(Screen.draggedWidget == this)
      {
        vScroll.callPointerDragged(px, py);
        return true;
      }
      else if(py - clickedY > Screen.SCROLL_SENSITIVITY || py - clickedY < -Screen.SCROLL_SENSITIVITY)
      {
        Screen.draggedWidget = this;
        vScroll.callPointerPressed(px, py);
        return true;
      }
    }
    return false;
  }

  protected boolean callKeyPressed(int keyCode)
  {
    // A disabled combo ignores keys; the key listener gets the first chance at the rest.
    if(!enabled)
      return false;
    if(keyListener != null && keyListener.keyPressed(this, keyCode))
      return true;
    // When the list is closed, SK_LEFT falls through to SK_RIGHT and then to DOWN, which breaks.
    // The soft keys are then left unhandled.
    switch(keyCode)
    {
      case Keys.SK_LEFT: // select
        if(open)
        {
          setOpen(false);
          itemSelected(selectedIndex);
          return true;
        }
      case Keys.SK_RIGHT: // cancel
        if(open)
        {
          selectedIndex = lastSelectedIndex;
          setOpen(false);
          return true;
        }
      case Keys.DOWN:
        if(open)
        {
          // At either end of the list the key is still consumed while open.
          if(selectedIndex < items.size() - 1)
            setSelected(selectedIndex + 1);
          return true;
        }
        break;
      // These keys toggle the list.
      case Keys.SELECT:
      case Keys.LF:
      case Keys.ENTER:
      case Canvas.KEY_NUM5:
        setOpen(!open);
        // Reports the index only when this press left the list closed on an item.
        if(!open && selectedIndex != -1)
          itemSelected(selectedIndex);
        return true;
      case Keys.UP:
        if(open)
        {
          if(selectedIndex > 0)
            setSelected(selectedIndex - 1);
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  protected boolean callKeyReleased(int keyCode)
  {
    if(keyListener != null && keyListener.keyReleased(this, keyCode))
      return true;
    return false;
  }

  public Object getSelectedItem()
  {
    if(selectedIndex != -1)
      return items.elementAt(selectedIndex);
    return null;
  }

  public void setCaption(String text)
  {
    synchronized(mutex)
    {
      // A null text throws here, as toString is called on it.
      caption = text.toString();
      computeSize();
    }
    // The caption line changes the height, so the parent lays out again.
    if(initialized)
      parent.notifySizeChanged();
    repaint();
  }

  public int getSelectedIndex()
  {
    return selectedIndex;
  }

  public void setSelectedIndex(int index)
  {
    // Sets the index directly, without moving yOffset or calling the listener.
    selectedIndex = index;
    repaint();
  }

  /**
   * Matches with equals and takes the first match; no match leaves the selection unchanged.
   */
  public void setSelectedItem(Object item)
  {
    for(int i=0; i<items.size(); i++)
      if(item.equals(items.elementAt(i)))
      {
        setSelectedIndex(i);
        break;
      }
  }

  public void addItem(Object item)
  {
    synchronized(mutex)
    {
      items.addElement(item);
      // The first added item becomes the selection.
      if(selectedIndex == -1)
        selectedIndex = lastSelectedIndex = 0;
      // Before initialization, viewPortSizeChanged does the sizing.
      if(initialized)
        computeSize();
    }
    if(initialized)
    {
      parent.notifySizeChanged();
      repaint();
    }
  }

  public int getItemCount()
  {
    return items.size();
  }

  public void removeAll()
  {
    if(items.size() == 0)
      return;
    synchronized(mutex)
    {
      selectedIndex = lastSelectedIndex = -1;
      items.removeAllElements();
      if(initialized)
      {
        // The closed height does not depend on the items, so only an open list is resized.
        if(open)
        {
          computeSize();
          parent.notifySizeChanged();
        }
        repaint();
      }
    }
  }

  public void setActionListener(ComboBoxActionListener listener)
  {
    // A single listener; a later call replaces it.
    this.listener = listener;
  }
}
