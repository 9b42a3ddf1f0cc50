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

  public void processCommand(final Command cmd)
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
      // cmd is set before the wake-up so run() reads the new command.
      this.cmd = cmd;
      synchronized(this)
      {
        notifyAll();
      }
    }
  }

  public void run()
  {
    while(true)
    {
      synchronized(this)
      {
        active = false;
        try
        {
          wait();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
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
