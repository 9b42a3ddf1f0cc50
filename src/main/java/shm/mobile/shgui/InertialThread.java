/*
 * Scrolls with momentum: init adds the speed times 100 and wakes the loop, which every 50 ms
 * scrolls by speed/100, shrinks speed by 11/12, and idles below 100.
 */
package shm.mobile.shgui;

class InertialThread extends Thread {

	int speed;
	
	private Scrollable scrollable;

	public synchronized void init (Scrollable scrollable, int initialSpeed) {
		speed += initialSpeed * 100;
		this.scrollable = scrollable;
		notifyAll();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				if (speed < 100 && speed > -100)
					try {
						wait();
					} catch (Exception e) {
					}
				scrollable.scroll(speed / 100);
				speed = speed * 11 / 12;
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

}
