package shm.mobile.shgui;

/**
 * Worker thread started by the constructor. A command arriving while one runs gets its own thread.
 */
public class CommandProcessor extends Thread
{
  private Command cmd;
  private boolean active;

  public CommandProcessor()
  {
    start();
  }

  public synchronized void processCommand(final Command cmd)
  {
    if(active)
    {
      // Busy with another command: run this one on its own thread
      new Thread()
      {
        public void run()
        {
          try
          {
            cmd.getTarget().processCommand(cmd);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }.start();
    }
    else
    {
      // cmd is set and the worker marked busy under the lock, so run() reads the new command
      // even if it is not waiting yet, and a second command before it wakes gets its own thread.
      this.cmd = cmd;
      active = true;
      notifyAll();
    }
  }

  public void run()
  {
    while(true)
    {
      Command cmd;
      synchronized(this)
      {
        active = false;
        // Waits until a command is posted; an interrupt only waits again, so no command runs twice.
        while(this.cmd == null)
          try
          {
            wait();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        cmd = this.cmd;
        this.cmd = null;
        active = true;
      }
      // The command runs outside the lock, so it can post another command.
      try
      {
        cmd.getTarget().processCommand(cmd);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
