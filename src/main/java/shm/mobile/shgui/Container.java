/*
 * Base for widgets that hold others: it paints a background from its own image, else the theme's
 * container image, else the theme color, and stores scroll-bar flags; notifySizeChanged,
 * paintComponent and scroll are empty hooks for subclasses.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Container extends Widget
{
  protected Image bgImage = null;
  protected boolean hScrollVisible = true, vScrollVisible = true;
  protected boolean notifyAction;

  Container(){}

  protected Container(Container parent)
  {
    super(parent);
  }

  protected void paintBackground(Graphics g)
  {
    // Images are centred, not stretched; only the color fill covers the whole rectangle.
    if(bgImage != null)
      g.drawImage(bgImage, x+xSize/2, y+ySize/2, Graphics.HCENTER | Graphics.VCENTER);
    else if(Theme.bgContainer != null)
      g.drawImage(Theme.bgContainer, x+xSize/2, y+ySize/2, Graphics.HCENTER | Graphics.VCENTER);
    else
    {
      g.setColor(Theme.colorBgContainer);
      g.fillRect(x, y, xSize, ySize);
    }
  }

  protected void notifySizeChanged()
  {

  }

  protected void paintComponent(Graphics g, Widget component)
  {

  }

  public void setScrollBarsVisible(boolean vScroll, boolean hScroll)
  {
    vScrollVisible = vScroll;
    hScrollVisible = hScroll;
  }

  public void scroll(int delta)
  {

  }
}
