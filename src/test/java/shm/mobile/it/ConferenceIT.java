/*
 * Runs a conference end to end between the emulated MIDlet, where alice signs in, and two Peer
 * clients, bob and carol. The tests run in name order and share the static bob, carol and conf, so
 * each one relies on the state the one before leaves behind. Alice starts a conference and invites
 * both peers, who answer with packet 82, where 0 joins and 1 declines. Messages go both ways as
 * packet 84, and the participants' avatars and list are checked. Alice then answers invitations to
 * bob's conference and leaves it.
 */
package shm.mobile.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Conferences (issue 7): alice in the MIDlet (Yahoo! and MSN accounts), bob and carol as Peers on Yahoo!. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConferenceIT {
	/**
	 * Signed in once in start and shared by every test.
	 */
	static Peer bob, carol;
	/**
	 * The conference id, read from bob's first invitation in b_ and used by the later tests.
	 */
	static String conf;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		Emu.start();
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		Emu.addAccount("MSN", "alice@msn.example", "alice");
		Emu.connect("alice", "alice");
		// The contact list must show before the peers sign in.
		Emu.waitFor("group: Friends");
		bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob");
		carol = Peer.signIn("carol", "carol", 0x00, "carol_y", "carol");
	}

	@Test
	public void a_startsAConference() throws Exception {
		Emu.menu("Messages/Start conference/alice_y");
		Emu.waitFor("tab* (Conf 1)");
	}

	@Test
	public void b_invitesOthersWhoAcceptOrDecline() throws Exception {
		Emu.menu("Invite");
		String d = Emu.waitFor("title: Search contacts");
		// With split and limit -1 the number of pieces less one is the count of matches, and a
		// match at the very end still counts.
		assertEquals(d, 3, d.split("\nitem: ", -1).length - 1); // Bob, Carol, Dave of Yahoo! only
		Emu.pick("Bob");
		Emu.waitFor("dialog shm.mobile.shgui.InfoDialog: Bob has been invited.");
		// The right soft key (-7) closes the info dialog.
		Emu.key(-7);
		List<String> invite = bob.expect(81).fields();
		conf = invite.get(0);
		assertTrue(conf, conf.startsWith("alice_y-"));
		assertEquals("alice_y", invite.get(1));
		Emu.pick("Carol");
		assertEquals(conf, carol.expect(81).fields().get(0));
		Emu.key(-7);
		Emu.menu("Close");
		// The fields are the conference id, the inviter and the answer code, each ended by a NUL.
		bob.send(82, 0, conf + "\0alice_y\0" + "0\0");
		Emu.waitFor(") Bob joined the conference.");
		// Code 1 declines, and the dialog shows a decline text that the packet does not carry.
		carol.send(82, 0, conf + "\0alice_y\0" + "1\0");
		Emu.waitFor("dialog shm.mobile.shgui.InfoDialog: Carol declined the conference invitation:\nNo, thank you.");
		Emu.key(-7);
		Emu.menu("Invite");
		Emu.waitFor("title: Search contacts");
		Emu.pick("Carol");
		// Takes carol's second invitation before she answers it.
		carol.expect(81);
		carol.send(82, 0, conf + "\0alice_y\0" + "0\0");
		carol.send(84, 0, conf + "\0hi from carol\0"); // before her avatar can reach alice
		Emu.key(-7);
		Emu.menu("Close");
		d = Emu.waitFor(") Carol joined the conference.");
		assertTrue(d, d.contains("tab* (Conf 1)"));
		// Bob may get other 83 packets first, so the helper waits for the one about carol_y.
		expect(bob, 83, conf, "carol_y", "0");
	}

	@Test
	public void c_exchangesMessages() throws Exception {
		Emu.waitFor(") Carol: hi from carol");
		assertEquals(Arrays.asList(conf, "carol_y", "hi from carol"), bob.expect(84).fields());
		Emu.type("hello all");
		Emu.menu("Send");
		Emu.waitFor(") alice_y: hello all");
		assertEquals(Arrays.asList(conf, "alice_y", "hello all"), bob.expect(84).fields());
		assertEquals(Arrays.asList(conf, "alice_y", "hello all"), carol.expect(84).fields());
		bob.send(84, 0, conf + "\0hi from bob\0");
		Emu.waitFor(") Bob: hi from bob");
	}

	@Test
	public void d_showsParticipantsAvatars() throws Exception {
		String x = Emu.waitOn("details", ") Carol: hi from carol +picture 32", true);
		assertTrue(x, x.contains(") Bob: hi from bob +picture 32"));
	}

	@Test
	public void e_showsAndHidesParticipantsAndOpensAConversation() throws Exception {
		Emu.menu("Show participants");
		String d = Emu.waitFor("modal: ");
		assertTrue(d, d.contains("\nitem: Bob\n") && d.contains("\nitem: Carol\n"));
		Emu.menu("Hide participants");
		Emu.waitGone("modal: ");
		Emu.menu("Show participants");
		Emu.waitFor("item: Bob");
		// Picking Bob opens his own conversation, so carol's next conference message arrives off
		// screen and pops up.
		Emu.pickModal("Bob");
		Emu.waitGone("modal: ");
		Emu.waitFor("tab* bob_y");
		carol.send(84, 0, conf + "\0are you there?\0");
		Emu.waitFor("popup: Conference message from Carol");
	}

	@Test
	public void f_joinsAnInvitationAndLeaves() throws Exception {
		carol.send(81, 0, "carol_y-7\0alice_y\0");
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Carol invites you to a conference:\nJoin my conference.\nJoin?");
		Emu.asked("QuestionDialog");
		// Declining sends carol an 82 packet that carries the decline text.
		Emu.key(-7);
		assertEquals(Arrays.asList("carol_y-7", "alice_y", "No, thank you."), carol.expect(82).fields());
		bob.send(81, 0, "bob_y-7\0alice_y\0");
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Bob invites you");
		Emu.asked("QuestionDialog");
		Emu.key(-6);
		Emu.waitFor("tab* (Conf 2)");
		Emu.waitFor(") Bob joined the conference.");
		assertEquals(Arrays.asList("bob_y-7", "alice_y", "0"), bob.expect(83).fields());
		// Bob invites carol into his own conference, and her answer names bob_y as the inviter.
		bob.send(81, 0, "bob_y-7\0carol_y\0");
		carol.expect(81);
		carol.send(82, 0, "bob_y-7\0bob_y\0" + "0\0");
		Emu.waitFor(") Carol joined the conference.");
		carol.send(85, 0, "bob_y-7");
		Emu.waitFor(") Carol left the conference.");
		Emu.menu("Leave conference");
		assertFalse(Emu.waitGone("tab* (Conf 2)").contains("(Conf 2)"));
		// After the leave, bob gets an 83 packet with alice_y and code 1.
		expect(bob, 83, "bob_y-7", "alice_y", "1");
	}

	/** Waits for a packet with this command and these fields, skipping others. */
	static void expect(Peer peer, int cmd, String... fields) throws Exception {
		// Each pass takes the next packet with this command and drops it when its fields differ,
		// so the loop returns only on a match.
		while (!peer.expect(cmd).fields().equals(Arrays.asList(fields)))
			;
	}
}
