package shm.mobile.utils;

import java.util.Vector;

/**
 * Runs submitted tasks one after another on a background thread, so the caller (for example a
 * connection's receiver thread) does not wait for them.
 */
public class ThreadPool implements Runnable
{
  private Vector tasks = new Vector();
  private Thread worker;

  public synchronized void submit(Runnable task)
  {
    tasks.addElement(task);
    if (worker == null)
    {
      worker = new Thread(this);
      worker.start();
    }
  }

  public void run()
  {
    while (true)
    {
      Runnable task;
      synchronized (this)
      {
        if (tasks.isEmpty())
        {
          worker = null;
          return;
        }
        task = (Runnable)tasks.elementAt(0);
        tasks.removeElementAt(0);
      }
      try
      {
        task.run();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }
}
