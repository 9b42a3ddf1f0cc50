/*
 * A list row showing text with an optional icon to its left, drawn in fontSmallBold and in the
 * theme's text color unless color is set.
 */
package shm.mobile.shgui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DefaultListItem extends ListItem
{
  public String text;
  public Image img;
  protected int color = -1; // -1: use the theme's default text color
  /**
   * Static, so paint in every item uses the last value height() computed.
   */
  private static int height;

  public DefaultListItem(String text, Image img)
  {
    this.text = text;
    this.img = img;
  }

  public void paint(Graphics g, int x, int y)
  {
    g.setColor(color == -1 ? Theme.colorDefaultListItemText : color);
    g.setFont(Screen.fontSmallBold);
    if(img != null)
    {
      g.drawImage(img, x + 4, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
      g.drawString(text, x + img.getWidth() + 8, y + height - 3, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
      g.drawString(text, x + 4, y + height - 3, Graphics.BOTTOM | Graphics.LEFT);
  }

  public int height()
  {
    // At least 18 px tall.
    height = Screen.fontSmallBold.getHeight() + 4 > 18 ?
             Screen.fontSmallBold.getHeight() + 4 : 18;
    return height;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  /**
   * ComboBox draws items through toString, so this text is what it shows.
   */
  public String toString()
  {
    return  text;
  }
}
