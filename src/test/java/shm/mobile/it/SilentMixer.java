/*
 * Gives the test JVM a sound mixer built from dynamic proxies. getMixer returns a Mixer proxy, and
 * its getLine hands out Clip proxies from the same factory. A clip's start adds one to started and
 * at once tells its listeners the clip stopped, so players waiting for the end go on.
 */
package shm.mobile.it;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound line for the tests' JVM (these machines have none, so MicroEmulator's players fail to
 * open): clips play nothing, end at once and are counted in {@link #started}.
 */
public class SilentMixer extends MixerProvider {
	public static final AtomicInteger started = new AtomicInteger();
	/**
	 * Mixer.Info's constructor is protected, hence the empty subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "no sound", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) line(Mixer.class);
	}

	private static Object line(Class<?> type) {
		// Each proxy keeps its own listener list.
		List<LineListener> listeners = new ArrayList<>();
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, m, args) -> {
			switch (m.getName()) {
			case "isLineSupported": return true;
			case "getLine": return line(Clip.class);
			case "getMixerInfo": return INFO;
			case "getLineInfo": return new Line.Info(type);
			case "equals": return self == args[0];
			case "hashCode": return System.identityHashCode(self);
			case "addLineListener": listeners.add((LineListener) args[0]); return null;
			case "start":
				started.incrementAndGet();
				// Iterates over a copy so that a listener may add or remove listeners while it is
				// being notified.
				for (LineListener l : new ArrayList<>(listeners))
					l.update(new LineEvent((Line) self, LineEvent.Type.STOP, 0));
				return null;
			}
			// Other methods return false or zero for boolean, int, long and float, since a null
			// there would fail unboxing; they return null otherwise.
			Class<?> r = m.getReturnType();
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
				: r == float.class ? (Object) 0f : null;
		});
	}
}
