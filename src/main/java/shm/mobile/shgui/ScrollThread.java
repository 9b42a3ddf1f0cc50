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
			// The check is made under the lock register takes, so its wake-up is not lost.
			try
			{
				synchronized (this)
				{
					if (statusBars.size() == 0
						|| System.currentTimeMillis() > Widget.screen.lastInput + 60000)
						wait();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
			// A copy is iterated, so a bar hidden or activated meanwhile does not end the thread.
			StatusBar[] bars;
			synchronized (this)
			{
				bars = new StatusBar[statusBars.size()];
				statusBars.copyInto(bars);
			}
			for (int i = 0; i < bars.length; i++)
			{
				StatusBar bar = bars[i];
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
