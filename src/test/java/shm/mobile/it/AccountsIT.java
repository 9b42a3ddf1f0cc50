package shm.mobile.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Accounts, connect and sign in, buddy list, own status, disconnect, exit (issue 4); in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsIT {
	/** The groups of alice_y, alice@msn.example and alice@gtalk.example while no contact is online. */
	static final String GROUPS = "group: Friends (0)\ngroup: Work (0)\ngroup: Friends (0)\ngroup: Family (0)\ngroup: Friends (0)\n";

	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		Emu.start();
	}

	@Test
	public void job1Accounts() throws Exception {
		String[] nets = { "Yahoo!", "MSN", "GTalk", "Facebook" };
		String[] ids = { "field Yahoo! ID: ", "field MSN e-mail: ", "field Google Talk ID: ", "field Facebook e-mail: " };
		for (int i = 0; i < 4; i++) {
			Emu.menu("Add account/" + nets[i]);
			String d = Emu.waitFor("modal:");
			assertTrue(d, d.contains(ids[i]));
			assertEquals(d, i < 3, d.contains("check [ ] Sign in invisible"));
			Emu.menu("Cancel");
			d = Emu.waitGone("modal:");
			assertTrue(d, d.contains("label: No IM accounts yet.") && !d.contains("check "));
		}
		add("Yahoo!", "u0", "p");
		add("Yahoo!", "alice_y", "alice");
		add("MSN", "alice@msn.example", "alice");
		add("GTalk", "alice@gtalk.example", "alice");
		for (int i = 4; i < 16; i++)
			add(nets[i % 4], "u" + i, "p");
		String d = Emu.waitFor("check [x] u15");
		assertEquals(d, 16, count(d, "check \\[x\\]"));
		Emu.menu("Add account/MSN");
		dialog("Error", "No more accounts can be added (16 at most).");
		tick(2);
		Emu.waitFor("check [ ] alice@msn.example");
		tick(2);
		Emu.waitFor("modal:");
		Emu.menu("Set");
		Emu.waitGone("modal:");
		Emu.waitFor("check [x] alice@msn.example");
		// an account removed in the middle, one added: it gets a free slot and keeps its network
		remove(4, "u4");
		d = add("Yahoo!", "u16", "p");
		assertTrue(d, d.contains("field Yahoo! ID: "));
		tick(15);
		Emu.waitFor("check [ ] u16");
		exit(true);
		d = Emu.waitFor("check [ ] u16");
		assertEquals(d, 16, count(d, "check "));
		// the first one removed: the others keep slots 1, 2, 3 at places 0, 1, 2 until the next start
		remove(0, "u0");
		for (int i = 5; i <= 16; i++)
			remove(3, "u" + i);
		d = Emu.dump();
		assertTrue(d, d.contains("label: IM accounts:\ncheck [x] alice_y\ncheck [x] alice@msn.example\ncheck [x] alice@gtalk.example\nmenu:"));
	}

	@Test
	public void job2aConnectErrors() throws Exception {
		Emu.menu("Connect");
		dialog("Error", "Enter your username.");
		field(0, "alice");
		Emu.menu("Connect");
		dialog("Error", "Enter your password.");
		field(1, "wrong");
		Emu.menu("Connect");
		dialog("Error", "Wrong user name or password.");
		field(0, "version");
		Emu.menu("Connect");
		dialog("Info", "");
		field(0, "alice");
		field(1, "alice");
	}

	@Test
	public void job2bConnectDirect() throws Exception {
		connect();
		Emu.waitFor(GROUPS);
		disconnect();
	}

	@Test
	public void job2cConnectHttp() throws Exception {
		connType(1, null, null);
		connect();
		Emu.waitFor(GROUPS);
		assertTrue(log().contains(" http session "));
		disconnect();
	}

	@Test
	public void job2dConnectProxy() throws Exception {
		connType(2, "127.0.0.1", "8080");
		field(1, "wrong");
		Emu.menu("Connect");
		dialog("Error", "Wrong user name or password.");
		field(1, "alice");
		connect();
		Emu.waitFor(GROUPS);
		String log = log();
		assertTrue(log, log.contains("proxy: CONNECT auth.im-service.example:443") && log.contains("proxy: CONNECT im.im-service.example:443"));
		disconnect();
	}

	@Test
	public void job2eConnectShowsEachStep() throws Exception {
		connType(2, "127.0.0.1", "" + slowProxy());
		String busy = connect();
		assertEquals("[Connecting..., Authenticating..., Signing in to Yahoo!\u200e..., Signing in to MSN..., Signing in to GTalk...]", busy);
		disconnect();
		connType(0, null, null);
	}

	@Test
	public void job3SignInEveryEnabledAccount() throws Exception {
		connect();
		Emu.waitFor(GROUPS);
		accounts();
		tick(2);
		Emu.waitFor("check [ ] alice@gtalk.example");
		Emu.menu("Contact list");
		Emu.waitFor("tab* Contacts");
		String d = Emu.waitGone(GROUPS);
		assertTrue(d, d.contains("tab* Contacts\ngroup: Friends (0)\ngroup: Work (0)\ngroup: Friends (0)\ngroup: Family (0)\n") && count(d, "group: ") == 4);
		accounts();
		tick(2);
		Emu.waitFor("field Google Talk password: alice");
		field(1, "bad");
		Emu.menu("Set");
		dialog("Error", "Wrong IM user name or password.");
		Emu.waitFor("check [ ] alice@gtalk.example");
		tick(2);
		Emu.waitFor("field Google Talk password: bad");
		field(1, "alice");
		Emu.menu("Set");
		Emu.waitFor(GROUPS);
		accounts();
		Emu.waitFor("check [x] alice@gtalk.example");
		Emu.menu("Contact list");
	}

	@Test
	public void job4BuddyList() throws Exception {
		String d = Emu.waitFor("tab* Contacts");
		assertFalse(d, d.contains("item: "));
		Emu.menu("Show");
		Emu.waitFor("group: Friends (0/2)\nitem: Bob\nitem: Carol\ngroup: Work (0/1)\nitem: Dave\ngroup: Friends (0/2)");
		Emu.menu("Show");
		Emu.waitFor(GROUPS);
		// GTalk: the account's slot (3) is not its place in the list (2) since job 1
		try (Peer bob = Peer.signIn("bob", "bob", 0x20, "bob@gtalk.example", "bob")) {
			Emu.waitFor("popup: Bob - online.");
			Emu.waitFor("group: Friends (1)\nitem: Bob\n");
			bob.send(6, 0x20, "alice@gtalk.example");
			Emu.waitFor("popup: Bob buzzed you!");
		}
		Emu.waitFor("popup: Bob - offline.");
		Emu.waitFor(GROUPS);
	}

	@Test
	public void job5OwnStatus() throws Exception {
		try (Peer bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob")) {
			// the last item is the fixed-text option: online with the program's text
			String[] items = { "Busy", "Away", "Invisible", "" };
			String[] codes = { "2", "3", "1", "0" };
			for (int i = 0; i < 4; i++) {
				nextStatus(items[i]);
				assertEquals(Arrays.asList("alice_y", codes[i]), bob.expect(9).fields());
			}
			bob.send(7, 0x00, "alice_y");
			String text = bob.expect(7).fields().get(1);
			assertTrue(text, text.contains("http://"));
		}
	}

	@Test
	public void job6Disconnect() throws Exception {
		disconnect();
		connect();
		Emu.console("kick alice");
		dialog("Error", "You were disconnected by the administrator.");
		Emu.waitGone("group: ");
		accounts();
		Emu.waitFor("menu: Connect\n");
		connect();
		Emu.waitFor(GROUPS);
		// alice_y signed in elsewhere: the server sends 31 here
		try (Peer other = Peer.signIn("alice", "alice", 0x00, "alice_y", "alice")) {
			dialog("Error", "Your account alice_y was signed out.");
			// the account's groups go last to first (Work, then Friends): wait for both
			String d = Emu.waitFor("tab Bob\ngroup: Friends (0)\ngroup: Family (0)\ngroup: Friends (0)\n");
			assertTrue(d, count(d, "group: ") == 3);
			accounts();
			Emu.waitFor("check [ ] alice_y");
		}
		Emu.console("admin The service restarts at noon.");
		dialog("Info", "The service restarts at noon.");
	}

	@Test
	public void job7Exit() throws Exception {
		// exit while the Yahoo!, MSN and GTalk accounts are signed in: each signs in on its own network after the start
		tick(0);
		Emu.waitFor("modal:");
		Emu.menu("Set");
		Emu.waitFor("group: Work (0)");
		accounts();
		Emu.menu("Exit");
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Exit the application?");
		Emu.asked("QuestionDialog");
		Emu.key(-7);
		Emu.waitGone("dialog ");
		exit(true);
		String accounts = "check [x] alice_y\ncheck [x] alice@msn.example\ncheck [x] alice@gtalk.example\n";
		String d = Emu.waitFor(accounts);
		assertTrue(d, d.contains("field Username: alice\n"));
		Emu.settings("Settings");
		Emu.focus(8);
		Emu.key(-5);
		Emu.waitFor("check [ ] Confirm exit");
		Emu.menu("Set");
		Emu.waitFor("title: Accounts");
		connectAll();
		exit(false);
		Emu.waitFor(accounts);
		connectAll();
		Emu.menu("Settings");
		Emu.waitFor("check [ ] Confirm exit");
	}

	/** Connects; every account signs in on its own network (the five groups of alice's three accounts, no error). */
	static void connectAll() throws Exception {
		connect();
		Emu.idle();
		String d = Emu.dump();
		assertTrue(d, d.contains("group: Work (0)") && d.contains("group: Family (0)") && count(d, "group: ") == 5 && !d.contains("dialog "));
		accounts();
	}

	/** Adds an account through the menu and its login dialog; returns what the dialog showed. */
	static String add(String network, String user, String pass) throws Exception {
		Emu.menu("Add account/" + network);
		String d = Emu.waitFor("modal:");
		field(0, user);
		field(1, pass);
		Emu.menu("Set");
		Emu.waitGone("modal:");
		return d;
	}

	/** Removes the account by its Remove soft key, answering Yes. */
	static void remove(int account, String name) throws Exception {
		Emu.focus(3 + account);
		Emu.menu("Remove");
		Emu.waitFor("Remove this account?");
		Emu.asked("QuestionDialog");
		Emu.key(-6);
		Emu.waitGone("] " + name + "\n");
	}

	/** Ticks or unticks the account's box on the Services screen (widget 3 is the first account). */
	static void tick(int account) {
		Emu.focus(3 + account);
		Emu.key(-5);
	}

	/** Replaces the text of the index-th field. */
	static void field(int index, String text) {
		Emu.focus(index);
		for (int i = 0; i < 40; i++)
			Emu.key(8);
		Emu.type(text);
	}

	/** Waits for the error (or info) dialog with the text, then closes it. */
	static void dialog(String kind, String text) throws Exception {
		Emu.waitFor("dialog shm.mobile.shgui." + kind + "Dialog: " + text);
		Emu.key(-7);
		Emu.waitGone("dialog ");
	}

	static void accounts() throws Exception {
		Emu.menu("Accounts");
		Emu.waitFor("title: Accounts");
	}

	/** Connect on the Services screen; returns the busy texts seen on the way to the contact list. */
	static String connect() throws Exception {
		Set<String> busy = new LinkedHashSet<>();
		Emu.menu("Connect");
		long end = System.currentTimeMillis() + 15000;
		while (!Emu.dump().contains("tab* Contacts") && System.currentTimeMillis() < end) {
			if (Emu.value("shm.mobile.shgui.Screen", "busyDialog.shown").equals("true"))
				busy.add(Emu.value("shm.mobile.shgui.Screen", "busyDialog.text"));
		}
		Emu.waitFor("tab* Contacts");
		return busy.toString();
	}

	static void disconnect() throws Exception {
		accounts();
		Emu.menu("Disconnect");
		Emu.waitFor("menu: Connect\n");
	}

	/** Settings: picks the connection type (0 direct, 1 HTTP, 2 proxy), and the proxy host and port. */
	static void connType(int type, String host, String port) throws Exception {
		Emu.settings("Settings");
		Emu.focus(10);
		Emu.key(-5);
		for (int i = 0; i < 3; i++)
			Emu.key(-1);
		for (int i = 0; i < type; i++)
			Emu.key(-2);
		Emu.key(-5);
		if (host != null) {
			Emu.waitFor("field Proxy port");
			field(11, host);
			field(12, port);
		}
		Emu.menu("Set");
		Emu.waitFor("title: Accounts");
	}

	/** Picks the next item of the status combo on the Set status screen, then Set. */
	static void nextStatus(String item) throws Exception {
		Emu.menu("Set status");
		Emu.waitFor("title: Set status");
		Emu.focus(0);
		Emu.key(-5);
		Emu.key(-2);
		Emu.key(-5);
		Emu.waitFor("combo Status: " + item);
		Emu.menu("Set");
		Emu.waitFor("tab* Contacts");
	}

	/** Exit by the menu (answering the question if asked), then start again with the stores kept. */
	static void exit(boolean confirm) throws Exception {
		Emu.menu("Exit");
		if (confirm) {
			Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Exit the application?");
			Emu.asked("QuestionDialog");
			Emu.key(-6);
		}
		Emu.restart();
	}

	/** A proxy in front of the server's (port 8080) that holds each reply for 300 ms; returns its port. */
	static int slowProxy() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket c = ss.accept(), s = new Socket("127.0.0.1", 8080);
					pump(c.getInputStream(), s.getOutputStream(), 0);
					pump(s.getInputStream(), c.getOutputStream(), 300);
				}
			} catch (Exception e) {
			}
		}).start();
		return ss.getLocalPort();
	}

	static void pump(InputStream in, OutputStream out, int delay) {
		new Thread(() -> {
			byte[] b = new byte[65536];
			try {
				for (int n; (n = in.read(b)) > 0; out.flush()) {
					Thread.sleep(delay);
					out.write(b, 0, n);
				}
				out.close();
			} catch (Exception e) {
			}
		}).start();
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get("target/server.log")), "UTF-8");
	}

	static int count(String d, String regex) {
		return d.split(regex, -1).length - 1;
	}
}
