package shm.mobile.shgui;

import java.util.Vector;

class ScrollThread extends Thread
{
	private Vector statusBars = new Vector();

	// wakes the thread when it waits for status bars to scroll
	private void wakeUp()
	{
		synchronized (this)
		{
			notify();
		}
	}

	synchronized void register(StatusBar bar)
	{
		statusBars.addElement(bar);
		wakeUp();
	}

	synchronized void unregister(StatusBar bar)
	{
		statusBars.removeElement(bar);
	}

	public void run()
	{
		while (true)
		{
			// Waits until register wakes it when no bars are registered or there has been no input
			// for 60 s.
			if (statusBars.size() == 0
				|| System.currentTimeMillis() > Widget.screen.lastInput + 60000)
			{
				try
				{
					synchronized (this)
					{
						wait();
					}
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
			for (int i = 0; i < statusBars.size(); i++)
			{
				StatusBar bar = (StatusBar) statusBars.elementAt(i);
				// Each bar moves one step per second and reverses direction when it can scroll no
				// further.
				if (bar.dir == 1)
				{
					if (!bar.scrollLeft()) bar.dir = -bar.dir;
				}
				else if (bar.dir == -1)
				{
					if (!bar.scrollRight()) bar.dir = -bar.dir;
				}
			}
		}
	}
}
