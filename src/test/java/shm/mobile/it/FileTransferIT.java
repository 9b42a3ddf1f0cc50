/*
 * Checks file sending and setting one's own avatar end to end, with alice in the MIDlet and bob as
 * a Peer. The tests run in name order and share one emulator session and one Peer, so each test
 * starts on the screen the one before it left. The setup builds a small file tree that the MIDlet
 * sees as its file system. It then signs both users in. Each test drives the MIDlet through Emu
 * and checks two things: the screen dump and the packets bob receives.
 */
package shm.mobile.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** File transfer and own avatar (issue 8): alice in the MIDlet with a JSR-75 file system, bob a Peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTransferIT {
	/**
	 * Emu.files makes each folder directly under this one a root, which is why the chooser lists
	 * c/ and e/ at its top level.
	 */
	static File root = new File("target/fs");
	static byte[] notes = new byte[3000];
	static Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		new File(root, "c/docs").mkdirs();
		new File(root, "c/pics").mkdirs();
		new File(root, "e").mkdirs();
		// A fixed seed gives the same 3000 bytes on every run; test a_ compares the downloaded
		// copy with them byte for byte.
		new Random(7).nextBytes(notes);
		Files.write(new File(root, "c/docs/notes v1.txt").toPath(), notes);
		// 40 x 40 = 1600 pixels, with i % 40 as column and i / 40 as row, so every pixel is red;
		// the avatar tests check for that red after the image comes back 32 wide.
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 1600; i++)
			red.setRGB(i % 40, i / 40, 0xff0000);
		ImageIO.write(red, "png", new File(root, "c/pics/my face.png"));
		// 48 << 20 = 50,331,648 bytes, set by length alone without writing data; the size keeps
		// the upload running long enough for test b_ to pause the server midway.
		try (RandomAccessFile big = new RandomAccessFile(new File(root, "c/big.bin"), "rw")) {
			big.setLength(48 << 20);
		}
		// The server must be up before the MIDlet connects, and files needs the running emulator
		// that Emu.start waits for.
		Emu.startServer();
		Emu.start();
		Emu.files(root.getAbsolutePath());
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		Emu.connect("alice", "alice");
		// Bob signs in only once alice's contact list is shown, and the setup then waits until he
		// appears in it.
		Emu.waitFor("group: Friends");
		bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob");
		Emu.waitFor("item: Bob");
	}

	@Test
	public void a_sendsAFileFromTheChooser() throws Exception {
		Emu.pick("Bob");
		Emu.waitFor("tab* bob_y");
		Emu.menu("Send files/File");
		// The e/ root is empty, so after opening it the chooser shows only the parent entry.
		Emu.waitFor("modal: Choose a file\nitem: c/\nitem: e/\n");
		Emu.pickModal("e/");
		Emu.waitFor("modal: Choose a file\nitem: ..\nback: Close");
		Emu.pickModal("..");
		Emu.waitFor("item: c/");
		Emu.pickModal("c/");
		String d = Emu.waitFor("item: docs/");
		assertTrue(d, d.contains("item: ..\n") && d.contains("item: pics/\n") && d.contains("item: big.bin\n"));
		Emu.pickModal("docs/");
		Emu.waitFor("item: notes v1.txt");
		Emu.pickModal("..");
		Emu.waitFor("item: pics/");
		Emu.menu("Close");
		Emu.waitGone("modal:");
		Emu.menu("Send files/File");
		Emu.waitFor("item: c/");
		Emu.pickModal("c/");
		Emu.waitFor("item: docs/");
		Emu.pickModal("docs/");
		Emu.waitFor("item: notes v1.txt");
		Emu.pickModal("notes v1.txt");
		Emu.waitFor("tab* Transfers");
		Emu.waitOn("bars", "bar notes v1.txt (3000 bytes): 3000/3000", true);
		List<String> msg = bob.expect(3).fields();
		assertEquals("alice_y", msg.get(0));
		String text = msg.get(1);
		// The link must use the file name with its space turned into an underscore, and must give
		// the 3000-byte file's size as 2 KB.
		assertTrue(text, text.matches("http://files\\.im-service\\.example/[0-9a-f]+/notes_v1\\.txt \\(2 KB\\)"));
		File got = new File("target/fetched");
		// The URL is the text before the first space; what it serves must equal the bytes written
		// to disk.
		Files.copy(new URL(text.substring(0, text.indexOf(' '))).openStream(), got.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertArrayEquals(notes, Files.readAllBytes(got.toPath()));
		Emu.key(-3);
		Emu.waitFor("tab* bob_y");
		Emu.waitFor(": " + text);
	}

	@Test
	public void b_stopsRemovesHidesAndShowsTransfers() throws Exception {
		// Hide must remove the Transfers tab, and the Transfers menu command must bring it back.
		Emu.key(-4);
		Emu.waitFor("tab* Transfers");
		Emu.menu("Hide");
		assertFalse(Emu.waitFor("tab* bob_y").contains("Transfers"));
		Emu.key(-3);
		Emu.menu("Transfers");
		Emu.waitFor("tab* Transfers");
		Emu.key(-3);
		Emu.waitFor("tab* bob_y");
		Emu.menu("Send files/File");
		Emu.waitFor("item: c/");
		Emu.pickModal("c/");
		Emu.waitFor("item: big.bin");
		Emu.pickModal("big.bin");
		// Each pass rereads the bars until the transferred count for big.bin starts with a
		// non-zero digit, so the upload has begun; it gives up after 1000 tries with 10 ms pauses.
		for (int i = 0; !Emu.waitOn("bars", "bar big.bin", true).matches("(?s).*bar big.bin \\(\\d+ bytes\\): [1-9].*"); i++) {
			assertTrue("upload did not start", i < 1000);
			Thread.sleep(10);
		}
		// The finally block resumes the server even when a step fails; otherwise it would stay
		// stopped for the later tests.
		Emu.pauseServer(true); // holds the upload midway
		try {
			Emu.focus(1);
			Emu.menu("Stop");
			Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Stop this transfer?");
			// The key is pressed only once a thread waits in the dialog's show, so the answer is
			// not lost.
			Emu.asked("QuestionDialog");
			Emu.key(-6);
			Emu.waitFor("dialog shm.mobile.shgui.ErrorDialog: Could not send the file file:///c/big.bin.");
			Emu.key(-7);
		} finally {
			Emu.pauseServer(false);
		}
		Emu.waitOn("bars", "bar big.bin", false);
		Emu.focus(0);
		Emu.menu("Remove");
		assertFalse(Emu.waitGone("tab* Transfers").contains("Transfers"));
		Emu.key(-3);
		assertFalse(Emu.waitFor("tab* Contacts").contains("menu: Transfers"));
		// expect takes packets off this queue, so it now holds only packets not yet taken. None
		// may be of the command that carried the link in a_, meaning the stopped upload sent no
		// link.
		for (Peer.Packet p : bob.received)
			assertFalse(p.text(), p.cmd == 3);
	}

	@Test
	public void c_setsTheAvatarFromAFile() throws Exception {
		Emu.menu("Set avatar/From file");
		Emu.waitFor("item: c/");
		Emu.pickModal("c/");
		Emu.waitFor("item: pics/");
		Emu.pickModal("pics/");
		Emu.waitFor("item: my face.png");
		Emu.pickModal("my face.png");
		Emu.waitFor("tab* Transfers");
		// bob must receive the request naming alice_y, then asks for her avatar as a 32 x 32 png.
		// The image bytes in the reply start 8 bytes into data.
		assertEquals("alice_y", bob.expect(16).text());
		bob.send(14, 0, "alice_y\0png\0" + "32\0" + "32\0");
		byte[] reply = bob.expect(14).data;
		BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(reply, 8, reply.length - 8));
		assertEquals(32, avatar.getWidth());
		assertEquals(0xff0000, avatar.getRGB(16, 16) & 0xffffff);
	}

	/** Set avatar > From camera (the stand-in camera): Cancel sends nothing; Capture, Accept set the snapshot. */
	@Test
	public void d_setsTheAvatarFromTheCamera() throws Exception {
		// Two back presses must leave the Transfers tab and the chat for Contacts.
		Emu.key(-3);
		Emu.key(-3);
		Emu.waitFor("tab* Contacts");
		Emu.menu("Set avatar/From camera");
		Emu.waitFor("title: Take avatar photo\nmenu: Capture\nback: Cancel");
		Emu.menu("Cancel");
		Emu.waitFor("tab* Contacts");
		Emu.menu("Set avatar/From camera");
		Emu.waitFor("title: Take avatar photo");
		Emu.menu("Capture");
		Emu.waitFor("menu: Accept\nback: Back");
		Emu.menu("Accept");
		Emu.waitFor("tab* Transfers");
		String bars = Emu.waitOn("bars", ".jpg", true);
		// Exactly two bars are expected, the file avatar from c_ and this snapshot, so Cancel must
		// have started no upload.
		assertTrue(bars, bars.startsWith("bar my face.png") && bars.split("\n").length == 2); // none from Cancel
		assertEquals("alice_y", bob.expect(16).text());
		bob.send(14, 0, "alice_y\0png\0" + "32\0" + "32\0");
		byte[] reply = bob.expect(14).data;
		int rgb = ImageIO.read(new ByteArrayInputStream(reply, 8, reply.length - 8)).getRGB(0, 0);
		// Blue is the low byte and red is bits 16 to 23, so blue must outweigh red at the corner.
		assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > (rgb >> 16 & 0xff)); // the snapshot's blue corner
	}

	/** Send files > Camera photo: the snapshot uploads and both sides get its URL, which answers the JPEG. */
	@Test
	public void e_sendsACameraPhoto() throws Exception {
		Emu.key(-3);
		Emu.waitFor("tab* bob_y");
		Emu.menu("Send files/Camera photo");
		Emu.waitFor("title: Capture and send");
		Emu.menu("Capture");
		Emu.waitFor("menu: Accept");
		Emu.menu("Accept");
		Emu.waitFor("tab* Transfers");
		String text = bob.expect(3).fields().get(1);
		assertTrue(text, text.matches("http://files\\.im-service\\.example/[0-9a-f]+/\\d+\\.jpg \\(\\d+ KB\\)"));
		BufferedImage photo = ImageIO.read(new URL(text.substring(0, text.indexOf(' '))));
		// 320 * 240 = 76,800 pixels; comparing the area accepts either orientation.
		assertEquals(320 * 240, photo.getWidth() * photo.getHeight());
		Emu.key(-3);
		Emu.waitFor("tab* bob_y");
		Emu.waitFor(": " + text);
	}
}
