/*
 * A modal list for browsing the file system and picking a file. The constructor reads the
 * filesystem roots on a background thread; choosing a root opens a FileConnection on it, and each
 * later choice moves that connection up, into a directory, or onto a file, refilling the list.
 * level counts depth so that ".." at depth 1 returns to the roots. Choosing a file passes its URL
 * and size to the subclass's fileSelected and closes the dialog; a failure shows an access-denied
 * error.
 */
package shm.mobile.shgui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.l10n.Labels;
import shm.mobile.shgui.event.CommandListener;
import shm.mobile.shgui.event.ListActionListener;

public abstract class FileChooserDialog extends List implements ListActionListener, CommandListener
{
  private static final String LshGUICmdClose = Labels.getLabel("shGUICmdClose");

  private static final String LshGUIFileChooserTitle = Labels.getLabel("shGUIFileChooserTitle");
  static final String LshGUIMsgAccessDenied = Labels.getLabel("shGUIMsgAccessDenied");

  FileConnection file;
  int level = 0; // 0 - roots, above 0 - directory depth
  /**
   * Fixed room for ten root names, filled by the constructor's thread.
   */
  String[] roots = new String[10];
  int nRoots = 0;

  private Command cmdClose = new Command(this, LshGUICmdClose);
  
  public FileChooserDialog(Container parent)
  {
    super(parent);
    this.title = LshGUIFileChooserTitle;
    setActionListener(this);
    setCommandListener(this);
    setBackCommand(cmdClose);
    // Roots are read on a new thread so the constructor returns at once; if reading fails the
    // dialog closes and an error shows.
    new Thread()
    {
      public void run()
      {
        try
        {
          Enumeration em = FileSystemRegistry.listRoots();
          while(em.hasMoreElements())
            roots[nRoots ++] = (String) em.nextElement();
          listRoots();
          em = null;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          close();
          Screen.showError(LshGUIMsgAccessDenied);
        }
      }
    }.start();
  }

  final void listRoots()
  {
    removeAll();
    for(int i=0; i<nRoots; i++)
      addItem(new DefaultListItem(roots[i], Theme.icoDrive));
  }

  final void openDir() throws Exception
  {
    // The listing is read before the list is cleared, so a failing list() leaves the old entries.
    // Names ending in "/" are directories.
    Enumeration em = file.list();
    removeAll();
    addItem(new DefaultListItem("..", Theme.icoFolderUp));
    while(em.hasMoreElements())
    {
      String s = (String) em.nextElement();
      Image img = s.endsWith("/") ? Theme.icoFolder : Theme.icoFile;
      addItem(new DefaultListItem(s, img));
    }
  }

  public void actionPerformed(final int index)
  {
    // At the roots the connection is opened on a new thread; level rises only if opening and
    // listing both succeed.
    if(level == 0)
      new Thread()
      {
        public void run()
        {
          try
          {
            file = (FileConnection) Connector.open("file:///" + ((DefaultListItem)getItem(index)).text, Connector.READ);
            openDir();
            level ++;
          }
          catch(Exception e)
          {
            e.printStackTrace();
            Screen.showError(LshGUIMsgAccessDenied);
          }
        }
      }.start();
    else
    {
      try
      {
        // Going up from depth 1 closes the connection and shows the roots again.
        if(level == 1 && index == 0)
        {
          file.close();
          listRoots();
          level = 0;
        }
        else
        {
          String name = ((DefaultListItem)getItem(index)).text;
          // The connection moves to the named entry: up for "..", into a directory, or onto a
          // file. It is opened anew on the entry's URL, as MicroEmulator's setFileConnection does
          // nothing.
          String url = file.getURL();
          url = name.equals("..") ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) : url + name;
          file.close();
          file = (FileConnection) Connector.open(url, Connector.READ);
          if(name.endsWith("/") || name.equals(".."))
          {
            openDir();
            // openDir puts ".." at index 0, so the index tells whether the move went up or down.
            if(index != 0)
              level ++;
            else
              level --;
          }
          else
          {
            // On a file connection getPath gives the containing directory, so the name is added.
            fileSelected("file://" + file.getPath() + name, file.fileSize());
            close();
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        Screen.showError(LshGUIMsgAccessDenied);
      }
    }
  }

  public void commandAction(Command cmd)
  {
    if(cmd.equals(cmdClose))
      close();
  }

  public void paint(Graphics g, boolean parentRepaint)
  {
    super.paint(g, parentRepaint);
    screen.paintMenuBar(g, parentRepaint);
  }

  public void show()
  {
    // The dialog shows as the screen's modal widget until close removes it.
    screen.setModal(this);
  }

  public void close()
  {
    screen.removeModal(this);
    // The connection of the open directory or chosen file is released with the dialog.
    try
    {
      if(file != null)
        file.close();
    }
    catch(Exception e)
    {
    }
  }

  protected abstract void fileSelected(String path, long size);
}
