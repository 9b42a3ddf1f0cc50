package shm.mobile.it;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet as a user would: the stand-in server as its own process, the MIDlet in headless
 * MicroEmulator in this JVM, driven through the Driver class in the MIDlet's own class loader.
 */
public final class Emu {
	private static Process server;
	private static Class<?> driver;

	/** Starts the stand-in server (once per JVM) and waits for its ports. */
	public static void startServer() throws Exception {
		if (server != null)
			return;
		File java = new File(System.getProperty("java.home"), "bin/java");
		server = new ProcessBuilder(java.getPath(), "-Djava.awt.headless=true", "stubs/server/ImServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 6652)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** A line typed on the server's console (admin, kick). */
	public static void console(String line) throws Exception {
		OutputStream out = server.getOutputStream();
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Starts the MIDlet from the packaged jar and JAD, with the test's Driver on its class path. */
	public static void start() throws Exception {
		String[] args = { "--rms", "memory", "--appclasspath",
				"target/shmessenger.jar" + File.pathSeparator + "target/test-classes",
				"--propertiesjad", "target/shmessenger.jad", "shm.mobile.shmessenger.Main" };
		Thread t = new Thread(() -> Headless.main(args));
		t.setDaemon(true);
		t.start();
		started(null);
	}

	/**
	 * After an Exit, starts the MIDlet again in the same emulator, so its record stores are kept.
	 * It first waits until MicroEmulator has stopped the old MIDlet's threads (up to 5 s).
	 */
	public static void restart() throws Exception {
		waitExit();
		for (int i = 0; i < 40 && !stopping(); i++)
			Thread.sleep(50);
		while (stopping())
			Thread.sleep(100);
		Object before = MIDletBridge.getCurrentMIDlet();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started(before);
	}

	private static void started(Object before) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("MIDlet did not start");
			Thread.sleep(100);
		}
		driver = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("shm.mobile.shgui.Driver");
		waitFor("title: ");
	}

	private static Object call(String name, Object... args) {
		try {
			for (Method m : driver.getMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
					return m.invoke(null, args);
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError(e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static String dump() {
		try {
			return (String) call("dump");
		} catch (AssertionError e) {
			return "";
		}
	}

	/** Picks the command; the menu is rebuilt as focus moves, so it is tried again for up to 5 s. */
	public static void menu(String path) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				call("menu", path);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	public static void key(int code) {
		call("key", code);
	}

	/** Types on the keyboard; its '@' key opens the symbol selector, where '@' is the tenth symbol. */
	public static void type(String text) {
		for (String part : text.split("(?=@)")) {
			if (part.startsWith("@")) {
				key('@');
				for (int i = 0; i < 9; i++)
					key(-4);
				key(-5);
			}
			call("type", part.replace("@", ""));
		}
	}

	public static void focus(int index) {
		call("focus", index);
	}

	public static void pick(String text) {
		call("pick", text);
	}

	/** Waits until the screen shows the text; fails with what it shows after 15 s. */
	public static String waitFor(String text) throws InterruptedException {
		return waitFor(text, true);
	}

	/** Waits until the screen no longer shows the text. */
	public static String waitGone(String text) throws InterruptedException {
		return waitFor(text, false);
	}

	private static String waitFor(String text, boolean shown) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		String d = dump();
		while (d.contains(text) != shown) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + (shown ? "" : "no ") + "\"" + text + "\", the screen shows:\n" + d);
			Thread.sleep(100);
			d = dump();
		}
		return d;
	}

	/** What dump leaves out: tabs asking for attention, status bars, balloon pictures (Driver.details). */
	public static String details() {
		return (String) call("details");
	}

	/** A field path from a MIDlet class's static field, as text (Driver.value). */
	public static String value(String className, String path) {
		return (String) call("value", className, path);
	}

	public static void pickModal(String text) {
		call("pickModal", text);
	}

	/** Waits until the text that a Driver method ("bars", "details") returns shows (or no longer
	 * shows) the text; fails with it and the screen after 30 s. */
	public static String waitOn(String method, String text, boolean shown) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		String d;
		while ((d = (String) call(method)).contains(text) != shown) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited for " + (shown ? "" : "no ") + "\"" + text + "\", the screen shows:\n" + d + dump());
			Thread.sleep(20);
		}
		return d;
	}

	/**
	 * Registers MicroEmulator's JSR-75 FileConnection as --impl does, with the fsRoot setting that
	 * MicroEmulator otherwise reads only from its config2.xml: each folder in fsRoot is a root.
	 */
	public static void files(String fsRoot) {
		((Common) MIDletBridge.getMicroEmulator()).registerImplementation("org.microemu.cldc.file.FileSystem",
				java.util.Collections.singletonMap("fsRoot", fsRoot), true);
	}

	/** Stops (SIGSTOP) or continues the stand-in server process, e.g. to hold an upload midway. */
	public static void pauseServer(boolean pause) throws Exception {
		Object pid = Process.class.getMethod("pid").invoke(server); // Java 9+
		new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", "" + pid).start().waitFor();
	}

	/** Selects the first visible row of the current list containing the text (opening its group). */
	public static void select(String text) {
		call("select", text);
	}

	/** Waits until the command worker has finished the command it runs (it shows screens before it is done). */
	public static void idle() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (value("shm.mobile.shgui.Menu", "cmdProc.active").equals("true")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the command worker is still busy, the screen shows:\n" + dump());
			Thread.sleep(20);
		}
	}

	/** Opens the Settings screen by the command and returns it once the command has loaded the settings into it. */
	public static String settings(String command) throws InterruptedException {
		menu(command);
		waitFor("title: Settings");
		idle();
		return dump();
	}

	/** Waits until a MIDlet thread waits in show() of the shgui dialog class (e.g. "QuestionDialog") for the answer. */
	public static void asked(String dialog) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement s : e.getValue())
					if (e.getKey().getState() == Thread.State.WAITING && s.getMethodName().equals("show")
							&& s.getClassName().equals("shm.mobile.shgui." + dialog))
						return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("nothing waits in " + dialog + ".show, the screen shows:\n" + dump());
			Thread.sleep(20);
		}
	}

	private static boolean stopping() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MIDletThreadsTerminator"));
	}

	/** Waits until the MIDlet has quit (MicroEmulator then shows its launcher). */
	private static void waitExit() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("shm.")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not quit, the screen shows:\n" + dump());
			Thread.sleep(50);
		}
	}

	/** Adds an IM account from the Services screen. */
	public static void addAccount(String network, String id, String password) throws Exception {
		menu("Add account/" + network);
		waitFor("modal:");
		focus(0);
		type(id);
		focus(1);
		type(password);
		menu("Set");
		waitGone("modal:");
	}

	/** Types the proxy user and password on the Services screen and connects. */
	public static void connect(String user, String password) throws Exception {
		focus(0);
		type(user);
		focus(1);
		type(password);
		menu("Connect");
	}

	/**
	 * On the phone's own text box (a TextBox that MicroEmulator shows), enters the text and presses
	 * the soft key whose command reads the label; fails if no soft key reads it within 15 s. Returns
	 * once the MIDlet's canvas is shown again.
	 */
	public static void nativeInput(String text, String label) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Displayable d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			boolean hidden = value("shm.mobile.shgui.Widget", "screen.active").equals("false");
			String keys = "";
			for (Object b : DeviceFactory.getDevice().getButtons())
				if (b instanceof SoftButton && ((SoftButton) b).getCommand() != null) {
					keys += " \"" + ((SoftButton) b).getCommand().getLabel() + "\"";
					if (hidden && d instanceof TextBox && ((SoftButton) b).getCommand().getLabel().equals(label)) {
						((TextBox) d).setString(text);
						J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
						im.buttonPressed((J2SEButton) b, '\0');
						im.buttonReleased((J2SEButton) b, '\0');
						while (value("shm.mobile.shgui.Widget", "screen.active").equals("false"))
							Thread.sleep(50);
						return;
					}
				}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no soft key reads \"" + label + "\" on " + d + ", they read" + keys);
			Thread.sleep(100);
		}
	}

	public static void tap(int x, int y) {
		call("tap", x, y);
	}

	public static int[] bounds(int index) {
		return (int[]) call("bounds", index);
	}

	public static int[] keyboard() {
		return (int[]) call("keyboard");
	}

	/** A static field of a MIDlet class, e.g. a lock a case holds to time the user's input. */
	public static Object field(String className, String name) throws Exception {
		java.lang.reflect.Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
