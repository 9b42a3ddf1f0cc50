/*
 * A list item that stands for an action: it keeps the widget that processes it and an optional
 * list of sub-commands, and paints in the touchable font; CommandProcessor passes a command to
 * getTarget().processCommand.
 */
package shm.mobile.shgui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Command extends DefaultListItem
{
  private Vector subCommands;
  private Widget target;

  /**
   * Static, so paint in every command uses the last value height() computed.
   */
  private static int height;

  public Command(Widget owner, String text)
  {
    super(text, null);
    this.target = owner;
    this.text = text;
  }

  public int height()
  {
    // At least 18 px: a 16 px font gives 20, a 12 px font gives 18.
    height = Screen.fontTouchable.getHeight() + 4 > 18 ?
             Screen.fontTouchable.getHeight() + 4 : 18;
    return height;
  }

  public void paint(Graphics g, int x, int y)
  {
    g.setColor(color == -1 ? Theme.colorDefaultListItemText : color);
    g.setFont(Screen.fontTouchable);
    if(img != null)
    {
      g.drawImage(img, x + 4, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
      g.drawString(text, x + img.getWidth() + 8, y + height - 3, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
      g.drawString(text, x + 4, y + height - 3, Graphics.BOTTOM | Graphics.LEFT);
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public Widget getTarget()
  {
    return target;
  }

  public void addSubCommand(Command cmd)
  {
    // Created on first add, so getSubCommands returns null until then.
    if(subCommands == null)
      subCommands = new Vector();
    subCommands.addElement(cmd);
  }

  public void removeSubCommand(Command cmd)
  {
    if(subCommands != null)
      subCommands.removeElement(cmd);
  }

  public Vector getSubCommands()
  {
    return subCommands;
  }
}
