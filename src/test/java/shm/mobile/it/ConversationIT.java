package shm.mobile.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Conversations (issue 5): alice signs in from the MIDlet with Yahoo (alice_y) and GTalk; bob_y
 * (and for the ignore job eve_y, who is in nobody's list) speak as Peers. Tests build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConversationIT {
	static final String UI = "shm.mobile.shmessenger.ui.UI";
	static Peer bob;
	static long before, after;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob");
		before = System.currentTimeMillis();
		bob.send(3, 0, "alice_y\0see you tomorrow\0");
		sync(bob);
		after = System.currentTimeMillis();
		Emu.start();
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		Emu.addAccount("GTalk", "alice@gtalk.example", "alice");
		Emu.connect("alice", "alice");
		Emu.waitFor("item: Bob");
	}

	/** Returns once the server has handled what the peer sent before (it answers a status request). */
	static void sync(Peer p) throws Exception {
		p.send(7, 0, "alice_y");
		p.expect(7);
	}

	/**
	 * Moves along the tabs with the left/right keys to the one with this title, once the last command
	 * is done (Send shows its error before it empties the field, which would take the keys).
	 */
	static void tab(String title) throws Exception {
		Emu.idle();
		List<String> tabs = new ArrayList<>();
		int cur = 0;
		for (String l : Emu.waitFor("tab* ").split("\n"))
			if (l.startsWith("tab")) {
				if (l.startsWith("tab* "))
					cur = tabs.size();
				tabs.add(l.substring(l.indexOf(' ') + 1));
			}
		for (int to = tabs.indexOf(title); cur != to; cur += cur < to ? 1 : -1)
			Emu.key(cur < to ? -4 : -3);
		Emu.waitFor("tab* " + title + "\n");
	}

	/** Waits up to 15 s until what is read contains the text. */
	static String await(Supplier<String> read, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		String d = read.get();
		while (!d.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			d = read.get();
		}
		assertTrue(d, d.contains(text));
		return d;
	}

	static String details(String text) throws Exception {
		return await(Emu::details, text);
	}

	static void send(String text) throws Exception {
		Emu.type(text);
		Emu.menu("Send");
	}

	/** Job 3: bob's message sent before alice signed in waits in its tab, with the date and time it was sent. */
	@Test
	public void a_offlineMessageShowsItsTimeAtSignIn() throws Exception {
		details("notify: bob_y");
		tab("bob_y");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String d = Emu.dump();
		assertTrue(d, d.contains("balloon (" + f.format(new Date(before)) + ") Bob: see you tomorrow")
				|| d.contains("balloon (" + f.format(new Date(after)) + ") Bob: see you tomorrow"));
	}

	/** Job 1: fire on a contact opens (or shows) its window; Messages > New conversation opens one to any id. */
	@Test
	public void b_opensConversations() throws Exception {
		tab("Contacts");
		Emu.pick("Bob");
		Emu.waitFor("tab* bob_y\n");
		details("status: Bob - Available");
		tab("Contacts");
		Emu.menu("Messages/New conversation");
		String d = Emu.waitFor("modal: New conversation");
		assertTrue(d, d.contains("combo Account: Yahoo!\u200e (alice_y)"));
		Emu.type("dave@gtalk.example");
		Emu.focus(1);
		Emu.key(-5);
		Emu.key(-2);
		Emu.key(-5);
		Emu.waitFor("combo Account: GTalk (alice@gtalk.example)");
		Emu.menu("Open");
		Emu.waitFor("tab* Dave\n");
		Emu.waitGone("modal:");
		details("status: Dave - Offline");
	}

	/** Job 2: messages both ways; one to a window not shown pops up and marks its tab; the code's errors. */
	@Test
	public void c_sendsAndReceivesMessages() throws Exception {
		send("are you there");
		Emu.waitFor("dialog shm.mobile.shgui.ErrorDialog: This contact is offline and the network does not take offline messages.");
		Emu.key(-7);
		tab("bob_y");
		send("hello bob");
		Emu.waitFor("alice_y: hello bob");
		assertEquals("[alice_y, hello bob]", bob.expect(3).fields().toString());
		bob.send(3, 0, "alice_y\0hi alice\0");
		Emu.waitFor("Bob: hi alice");
		// a balloon's row keeps the 19-pixel height the window gives it (room for a smiley)
		assertEquals("19", Emu.value(UI, "ref.tabs.current.lastBalloon.label.ySize"));
		// the phone's own text box: its OK soft key puts the text in the message field
		Emu.menu("Native input");
		Emu.nativeInput("typed on the phone", "OK");
		Emu.waitFor("field null: typed on the phone\n");
		Emu.menu("Send");
		assertEquals("[alice_y, typed on the phone]", bob.expect(3).fields().toString());
		tab("Contacts");
		bob.send(3, 0, "alice_y\0are you there?\0");
		Emu.waitFor("popup: New message from Bob");
		details("notify: bob_y");
		// sign out of GTalk on the Accounts screen: Dave's window can no longer send, and New
		// conversation lists only the accounts still signed in (job 1)
		Emu.menu("Accounts");
		Emu.waitFor("title: Accounts");
		Emu.focus(4);
		Emu.key(-5);
		Emu.waitFor("check [ ] alice@gtalk.example");
		Emu.menu("Contact list");
		tab("Dave");
		send("still there?");
		Emu.waitFor("dialog shm.mobile.shgui.ErrorDialog: This account is not signed in.");
		Emu.key(-7);
		tab("Contacts");
		Emu.menu("Messages/New conversation");
		String d = Emu.waitFor("modal: New conversation");
		assertFalse(d, d.contains("GTalk"));
		Emu.menu("Cancel");
		Emu.waitGone("modal:");
	}

	/** Job 4: buzz from the menu and with the keyboard's buzz key (Ctrl+G); bob's buzz pops up. */
	@Test
	public void d_buzzesBothWays() throws Exception {
		tab("bob_y");
		Emu.menu("Buzz");
		assertEquals("alice_y", bob.expect(6).text());
		Emu.key(7);
		assertEquals("alice_y", bob.expect(6).text());
		Emu.waitFor("alice_y: BUZZ!\nBUZZ!");
		synchronized (Emu.field("shm.mobile.shgui.Menu", "cmdProc")) { // two presses before the idle command worker wakes
			Emu.menu("Buzz");
			Emu.menu("Buzz");
		}
		assertEquals("alice_y", bob.expect(6).text());
		assertEquals("alice_y", bob.expect(6).text());
		tab("Contacts");
		bob.send(6, 0, "alice_y");
		Emu.waitFor("popup: Bob buzzed you!");
		details("notify: bob_y");
		tab("bob_y");
		Emu.waitFor("Bob: BUZZ!");
	}

	/** Job 5: the status line shows bob's status text, and "Invisible" when he hides and the server spies him online. */
	@Test
	public void e_statusLine() throws Exception {
		bob.send(21, 255, "2\0At lunch\0");
		details("status: Bob - At lunch");
		bob.send(21, 255, "1\0\0");
		details("status: Bob - Invisible");
		bob.send(21, 255, "0\0\0");
		details("status: Bob - Available");
	}

	/** Job 7: Insert smiley puts the chosen smiley's text in the field; smiley texts show as pictures. */
	@Test
	public void f_smileys() throws Exception {
		smiley(-2, 1);
		Emu.waitFor("field null: :(");
		send(" so sad");
		details("alice_y: [:(] so sad");
		assertEquals("[alice_y, :( so sad]", bob.expect(3).fields().toString());
		bob.send(3, 0, "alice_y\0=; **==\0");
		details("Bob: [=;] [**==]");
		// from cell 1 right to cell 25 (a middle column), then left past the first column to cell 59 (the last)
		smiley(-4, 3);
		Emu.key(' ');
		smiley(-3, 4);
		Emu.waitFor("field null: =; **==\n");
		Emu.menu("Send");
		details("alice_y: [=;] [**==]");
		assertEquals("[alice_y, =; **==]", bob.expect(3).fields().toString());
		bob.send(3, 0, "alice_y\0>:( grr :-)\0");
		details("Bob: [>:(] grr [:-)]");
		// a tap near the lower right corner of cell 1 (inside the 4 px border) picks it, a second inserts it
		Emu.menu("Insert smiley");
		Emu.waitFor("modal:");
		Emu.idle();
		String s = "shm.mobile.shmessenger.ui.ScreenIMWindow";
		int x = Integer.parseInt(Emu.value(s, "smileySelector.x")) + Integer.parseInt(Emu.value(s, "smileySelector.xOffset")) + 4 + 18;
		int y = Integer.parseInt(Emu.value(s, "smileySelector.y")) + Integer.parseInt(Emu.value(s, "smileySelector.yOffset")) + 4 + 20 + 18;
		Emu.tap(x, y);
		Emu.tap(x, y);
		Emu.waitGone("modal:");
		Emu.waitFor("field null: :(\n");
		Emu.key(-7);
		Emu.waitFor("field null: :\n");
		Emu.key(-7);
		Emu.waitFor("field null: \n");
	}

	/** Opens the smiley selector, moves from its last choice with the key, and inserts the smiley. */
	static void smiley(int key, int times) throws Exception {
		Emu.menu("Insert smiley");
		Emu.waitFor("modal:");
		for (int i = 0; i < times; i++)
			Emu.key(key);
		Emu.key(-5);
		Emu.waitGone("modal:");
	}

	/** Job 8: the right soft key on a balloon copies its text; Paste puts it in the empty field. */
	@Test
	public void g_copiesABalloonAndPastes() throws Exception {
		Emu.focus(1);
		Emu.key(-7);
		Emu.focus(2);
		Emu.waitFor("back: Paste");
		Emu.key(-7);
		Emu.waitFor("field null: >:( grr :-)\n");
		Emu.menu("Send");
		assertEquals("[alice_y, >:( grr :-)]", bob.expect(3).fields().toString());
	}

	/** Closes bob's window and opens it again from the list. */
	static String reopen() throws Exception {
		tab("bob_y");
		Emu.menu("Close");
		Emu.waitGone(" bob_y\n");
		tab("Contacts");
		Emu.pick("Bob");
		return Emu.waitFor("tab* bob_y");
	}

	/** Toggles the i-th setting and sets them. */
	static void setting(int i) throws Exception {
		tab("Contacts");
		Emu.settings("Settings");
		Emu.focus(i);
		Emu.key(-5);
		Emu.menu("Set");
		Emu.waitFor("tab* Contacts");
	}

	/** Job 6: a reopened window starts with the last three messages, oldest first, unless the setting is off. */
	@Test
	public void h_recentHistory() throws Exception {
		setting(6);
		String d = reopen();
		assertFalse(d, d.contains("Recent history"));
		setting(6);
		d = reopen();
		int smileys = d.indexOf(") alice_y\n=; **==\n("), his = d.indexOf(") Bob\n>:( grr :-)\n("),
				mine = d.indexOf(") alice_y\n>:( grr :-)\n");
		assertTrue(d, d.contains("balloon Recent history: (") && 0 < smileys && smileys < his && his < mine && !d.contains("BUZZ"));
	}

	/** Job 9: Avatar > Show/Hide the large picture; 32-pixel avatars beside balloons follow the "IM avatars" setting. */
	@Test
	public void i_avatars() throws Exception {
		Emu.menu("Avatar/Show");
		await(() -> Emu.value(UI, "ref.tabs.current.buddyIcon.width"), "96");
		assertEquals("true", Emu.value(UI, "ref.tabs.current.showAvatar"));
		Emu.menu("Avatar/Hide");
		await(() -> Emu.value(UI, "ref.tabs.current.showAvatar"), "false");
		bob.send(3, 0, "alice_y\0a picture\0");
		details("Bob: a picture +picture 32");
		setting(5);
		tab("bob_y");
		assertFalse(Emu.details(), Emu.details().contains("+picture"));
		setting(5);
		tab("bob_y");
		details("Bob: a picture +picture 32");
	}

	/** Job 10: a sender not in the list can be ignored after a question; the server then stops delivering. */
	@Test
	public void j_ignoresASenderNotInTheList() throws Exception {
		Peer eve = Peer.signIn("eve", "eve", 0x00, "eve_y", "eve");
		eve.send(3, 0, "alice_y\0buy now\0");
		details("notify: eve_y");
		tab("eve_y");
		Emu.waitFor("eve_y: buy now");
		Emu.menu("Ignore contact");
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Ignore eve_y?");
		Emu.asked("QuestionDialog");
		Emu.key(-6);
		await(() -> Emu.value(UI, "ref.tabs.current.account.ignoreList"), "eve_y");
		// a message after the ignore, through the server, so that it has taken the ignore
		tab("bob_y");
		send("eve is ignored");
		assertEquals("[alice_y, eve is ignored]", bob.expect(3).fields().toString());
		eve.send(3, 0, "alice_y\0buy now, again\0");
		sync(eve);
		bob.send(3, 0, "alice_y\0still here\0");
		Emu.waitFor("Bob: still here");
		tab("eve_y");
		String d = Emu.dump();
		assertFalse(d, d.contains("again"));
		eve.close();
	}

	/** Job 8: a balloon longer than 512 characters is copied, pasted into the field and edited. */
	@Test
	public void j_pastesALongMessage() throws Exception {
		tab("bob_y");
		bob.send(3, 0, "alice_y\0" + String.join("", Collections.nCopies(120, "long ")) + "end\0");
		Emu.waitFor("long end");
		Emu.focus(1);
		Emu.key(-7);
		Emu.focus(2);
		Emu.waitFor("back: Paste");
		Emu.key(-7);
		Emu.waitFor("long end\nmenu:");
		Emu.key(8);
		Emu.waitFor("long en\nmenu:");
		Emu.focus(1);
		tab("eve_y");
	}

	/** Job 11: Close removes the tab; with more than four avatars cached, those no open window shows are dropped. */
	@Test
	public void k_closesTheWindow() throws Exception {
		String cache = Emu.value("shm.mobile.shmessenger.Main", "ref.avatars");
		assertTrue(cache, cache.contains("0eve_y=") && cache.split("=").length > 5);
		Emu.menu("Close");
		Emu.waitGone(" eve_y\n");
		Emu.idle();
		cache = Emu.value("shm.mobile.shmessenger.Main", "ref.avatars");
		assertTrue(cache, !cache.contains("eve_y") && cache.contains("0bob_y="));
	}
}
