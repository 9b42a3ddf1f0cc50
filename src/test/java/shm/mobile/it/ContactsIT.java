package shm.mobile.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contacts, groups, ignore list and contact search (issue 6): alice (Yahoo alice_y) in the MIDlet,
 * bob_y and carol_y as peers. The tests build on each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsIT {
	static Peer bob, carol;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob");
		carol = Peer.signIn("carol", "carol", 0x00, "carol_y", "carol");
		Emu.start();
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		Emu.connect("alice", "alice");
		Emu.waitFor("item: Carol");
	}

	/** Job 2: Remove (question) leaves the list and the search; Rename; Move to another group. */
	@Test
	public void t1RemoveRenameMove() throws Exception {
		Emu.select("Carol");
		synchronized (Emu.field("shm.mobile.shgui.Screen", "repaintMutex")) { // Yes before the asking code waits
			Emu.menu("Contact/Remove contact");
			Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Remove Carol from your contact list?");
			Emu.key(-6);
		}
		Emu.waitGone("item: Carol");
		Emu.menu("Search contacts");
		String d = Emu.waitFor("title: Search contacts");
		assertFalse(d, d.contains("Carol"));
		Emu.menu("Close");
		Emu.waitFor("tab* Contacts");
		Emu.select("Bob");
		Emu.menu("Contact/Rename contact");
		Emu.asked("InputDialog");
		Emu.tap(100, 100); // closes the dialog as Cancel does
		Emu.idle();
		Emu.waitFor("item: Bob");
		Emu.menu("Contact/Rename contact");
		Emu.asked("InputDialog");
		Emu.type("\b\b\bRobert");
		Emu.menu("OK");
		Emu.waitFor("item: Robert");
		Emu.menu("Contact/Move contact");
		d = Emu.waitFor("title: Move contact");
		assertTrue(d, d.contains("label: Move Robert to group:\ncombo null: Friends"));
		Emu.key(-5);
		Emu.key(-2);
		Emu.key(-5);
		Emu.menu("Move");
		Emu.waitFor("group: Work (1)\nitem: Robert");
	}

	/** Job 1: the add dialog; a request accepted (with "add back"), declined, and accepted by the other. */
	@Test
	public void t2Add() throws Exception {
		Emu.menu("Contact/Add contact");
		String d = Emu.waitFor("modal: Add contact");
		assertTrue(d, d.contains("(alice_y)\ncombo Group: Friends"));
		Emu.type("bob_y");
		Emu.menu("Add");
		Emu.waitFor("This contact is already in your list.");
		Emu.key(-7);
		Emu.focus(1);
		Emu.menu("Cancel");
		Emu.waitGone("modal: ");
		carol.send(10, 0, "alice_y\0Friends\0");
		yes("carol_y wants to add you to their contact list:");
		assertEquals(Arrays.asList("0", "Friends", "alice_y", "0", "alice_y"), carol.expect(11).fields());
		yes("Add carol_y to your contact list too?");
		d = Emu.waitFor("modal: Add contact");
		assertTrue(d, d.contains("field Contact ID: carol_y"));
		Emu.menu("Add");
		assertEquals("alice_y", carol.expect(10).fields().get(0));
		carol.send(11, 0, "alice_y\0" + "1\0");
		Emu.waitFor("carol_y declined your contact request.");
		Emu.key(-7);
		Emu.menu("Contact/Add contact");
		Emu.waitFor("modal: Add contact");
		Emu.type("carol_y");
		Emu.menu("Add");
		carol.expect(10);
		carol.send(11, 0, "alice_y\0" + "0\0");
		Emu.waitFor("group: Friends (1)\nitem: carol_y");
	}

	/** Job 5: a group message to the ticked groups reaches each online member. */
	@Test
	public void t3GroupMessage() throws Exception {
		Emu.menu("Messages/Group message");
		String d = Emu.waitFor("modal: Group message");
		assertTrue(d, d.contains("check [ ] Friends\ncheck [ ] Work\n"));
		Emu.type("Hi all");
		Emu.focus(2);
		Emu.key(-5);
		Emu.focus(3);
		Emu.key(-5);
		Emu.waitFor("check [x] Friends\ncheck [x] Work");
		Emu.menu("Send");
		assertEquals(Arrays.asList("alice_y", "Hi all"), bob.expect(3).fields());
		assertEquals(Arrays.asList("alice_y", "Hi all"), carol.expect(3).fields());
		Emu.waitGone("modal:");
	}

	/** Job 3: Ignore (question); the ignore list's Add errors and Remove; an ignored user's messages. */
	@Test
	public void t4Ignore() throws Exception {
		Emu.select("carol_y");
		Emu.menu("Contact/Ignore contact");
		yes("Remove carol_y from your list and ignore them?");
		Emu.waitGone("item: carol_y");
		serverLogged("<- 23 proto 0 carol_y");
		carol.send(3, 0, "alice_y\0ignored\0");
		carol.send(7, 0, "alice_y");
		carol.expect(7);
		bob.send(3, 0, "alice_y\0not ignored\0");
		String d = Emu.waitFor("tab bob_y");
		assertFalse(d, d.contains("tab carol_y"));
		Emu.menu("Ignore list/alice_y");
		d = Emu.waitFor("title: Ignore list");
		assertTrue(d, d.contains("item: spammer_y\nitem: carol_y\n"));
		Emu.menu("Add contact");
		Emu.asked("InputDialog");
		Emu.type("spammer_y");
		Emu.menu("OK");
		Emu.waitFor("spammer_y is already in the ignore list.");
		Emu.key(-7);
		Emu.menu("Add contact");
		Emu.asked("InputDialog");
		Emu.type("bob_y");
		Emu.menu("OK");
		Emu.waitFor("bob_y is in your contact list as Robert. Remove the contact first.");
		Emu.key(-7);
		Emu.select("carol_y");
		Emu.menu("Remove");
		yes("Remove carol_y from the ignore list?");
		Emu.waitGone("item: carol_y");
		serverLogged("<- 24 proto 0 carol_y");
		Emu.menu("Back");
		carol.send(3, 0, "alice_y\0again\0");
		Emu.waitFor("tab carol_y");
	}

	/** Answers yes to the question once the code that asks it waits for the answer. */
	private static void yes(String question) throws Exception {
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: " + question);
		Emu.asked("QuestionDialog");
		Emu.key(-6);
	}

	/** Waits until the stand-in server has logged a packet the MIDlet sent. */
	private static void serverLogged(String line) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!new String(Files.readAllBytes(Paths.get("target/server.log")), "UTF-8").contains(line)) {
			assertTrue("the server got no " + line, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Job 4: Create on the chosen account, Rename, Delete (empty groups only); the same after a reconnect. */
	@Test
	public void t5Groups() throws Exception {
		createGroup("Team");
		createGroup("Temp");
		Emu.select("Team");
		Emu.menu("Group/Rename group");
		Emu.asked("InputDialog");
		Emu.type("\b\b\b\bCrew");
		Emu.menu("OK");
		Emu.waitFor("group: Crew (0)");
		Emu.select("Work");
		String d = Emu.dump();
		assertFalse(d, d.contains("Delete group"));
		Emu.select("Temp");
		Emu.menu("Group/Delete group");
		Emu.waitGone("group: Temp");
		Emu.menu("Accounts");
		Emu.menu("Disconnect");
		Emu.waitFor("menu: Connect");
		Emu.menu("Connect");
		d = Emu.waitFor("group: Crew (0)");
		assertTrue(d, d.contains("group: Friends (0)\ngroup: Work (1)\nitem: Robert\ngroup: Crew (0)\n"));
		Emu.menu("Ignore list/alice_y");
		d = Emu.waitFor("title: Ignore list");
		assertTrue(d, d.contains("item: spammer_y\n") && d.indexOf("item: ") == d.lastIndexOf("item: "));
		Emu.menu("Back");
		Emu.waitFor("tab* Contacts");
	}

	private static void createGroup(String name) throws Exception {
		Emu.menu("Group/Create group");
		String d = Emu.waitFor("modal: Create group");
		assertTrue(d, d.contains("combo Account: alice_y"));
		Emu.focus(1);
		Emu.type("\b\b\b\b" + name);
		Emu.menu("Create");
		// The group is listed before the dialog closes.
		Emu.waitFor("group: " + name + " (0)");
		Emu.waitGone("modal:");
	}

	/** Job 6: search by name or id (a letter or '0' on the list), Clear, Close, picking opens the conversation. */
	@Test
	public void t6Search() throws Exception {
		Emu.key('r');
		Emu.waitFor("title: Search contacts");
		Emu.type("ob");
		String d = Emu.waitFor("item: Robert\n");
		assertTrue(d, d.contains(": rob\n") && !d.contains("item: Dave"));
		Emu.focus(0);
		Emu.menu("Clear");
		d = Emu.waitFor("item: Dave");
		assertTrue(d, d.contains("item: Robert\n"));
		Emu.type("dave_");
		d = Emu.waitFor(": dave_\n");
		assertFalse(d, d.contains("item: Robert"));
		Emu.menu("Close");
		Emu.waitFor("tab* Contacts");
		Emu.key('0');
		Emu.waitFor("title: Search contacts");
		Emu.focus(0);
		Emu.select("Robert");
		Emu.key(-5);
		Emu.waitFor("tab* bob_y");
	}

	/** Job 1: eve_y's list has no groups, so the add dialog offers none; her request still goes out. */
	@Test
	public void t7AddWithoutGroups() throws Exception {
		Emu.key(-3);
		Emu.waitFor("tab* Contacts");
		Emu.menu("Accounts");
		Emu.menu("Disconnect");
		Emu.waitFor("menu: Connect");
		Emu.focus(3);
		Emu.key(-5);
		Emu.waitFor("check [ ] alice_y");
		Emu.addAccount("Yahoo!", "eve_y", "eve");
		for (int i = 0; i < 10; i++) {
			Emu.focus(i / 5);
			Emu.key(8);
		}
		Emu.connect("eve", "eve");
		Emu.waitFor("tab* Contacts");
		Emu.menu("Contact/Add contact");
		String d = Emu.waitFor("modal: Add contact");
		assertTrue(d, d.contains("(eve_y)\ncombo Group: null"));
		Emu.type("bob_y");
		Emu.menu("Add");
		assertEquals("eve_y", bob.expect(10).fields().get(0));
		Emu.waitGone("modal:");
	}
}
