package javax.microedition.lcdui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's Display with its vibrate and flashBacklight calls written down (MicroEmulator's own
 * flashBacklight leaves no trace). A test puts one where the MIDlet keeps its Display. In this
 * package only because Display's constructor is package-private.
 */
public class CountingDisplay extends Display {
	public final List<String> calls = new CopyOnWriteArrayList<>();

	public boolean vibrate(int millis) {
		calls.add("vibrate");
		return super.vibrate(millis);
	}

	public boolean flashBacklight(int millis) {
		calls.add("flashBacklight");
		return super.flashBacklight(millis);
	}
}
