/*
 * Drives the Settings screen end to end in MicroEmulator against the stub server, through the Emu
 * helpers. It covers on-screen keyboard typing, Cancel versus Set, themes, message alerts,
 * connection type and language packs. The annotation runs the tests in name order, and each test
 * builds on the state the one before leaves. Test b leaves Vibrate off, Flash backlight on and
 * Confirm exit off, and tests c, d and f count on that. The indices passed to focus follow the
 * Settings layout: 0 language, 1 font size, 2 volume, 3 to 8 the checkboxes, 9 theme, 10
 * connection type, then the proxy fields.
 */
package shm.mobile.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.CountingDisplay;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Settings, language packs, themes, on-screen keyboard (issue 9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsIT {
	/**
	 * The Settings dump before anything is saved; test b checks the screen against it both before
	 * and after a Cancel.
	 */
	static final String DEFAULTS = "combo Language: English\ncombo Font size: Automatic\ncheck [x] Vibrate\n"
			+ "check [ ] Flash backlight\ncheck [x] Show avatars in chats\ncheck [x] Show recent history\n"
			+ "check [x] Use on-screen keyboard\ncheck [x] Confirm exit\ncombo Connection type: Direct (socket)\n";

	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		Emu.start();
	}

	@Test
	public void a_aTapOnAFieldOpensTheOnScreenKeyboardThatTypesIntoIt() throws Exception {
		Emu.waitFor("field Username: \n");
		Emu.focus(0);
		int[] field = Emu.bounds(0);
		// Taps the middle of the Username field: x plus half its width, y plus half its height.
		Emu.tap(field[0] + field[2] / 2, field[1] + field[3] / 2);
		int[] k = Emu.keyboard();
		assertNotNull("keyboard not open", k);
		String[] rows = { "qwertyuiop", "asdfghjkl", " zxcvbnm" };
		// Each tap hits a key's centre. x is the keyboard's left edge plus a 2-pixel margin, plus
		// half a key pitch on rows after the first, plus index times (key width + gap), plus half
		// a key. For 'l' (row 1, index 8) that is k[0] + 2 + (k[2]+k[3])/2 + 8(k[2]+k[3]) +
		// k[2]/2. Rows step down by key height + gap.
		for (char ch : "alice".toCharArray())
			for (int r = 0; r < 3; r++)
				if (rows[r].indexOf(ch) >= 0)
					Emu.tap(k[0] + 2 + (r > 0 ? (k[2] + k[3]) / 2 : 0) + rows[r].indexOf(ch) * (k[2] + k[3]) + k[2] / 2,
							k[1] + 2 + r * (k[4] + k[5]) + k[4] / 2);
		Emu.waitFor("field Username: alice\n");
		// Key 6 of the fourth row ends at 7 key widths plus 6 gaps from the margin, so this taps 2
		// pixels inside its right edge.
		Emu.tap(k[0] + 2 + 7 * k[2] + 6 * k[3] - 2, k[1] + 2 + 3 * (k[4] + k[5]) + k[4] / 2); // right part of '.'
		Emu.waitFor("field Username: alice.\n");
		Emu.type("\b");
		Emu.waitFor("field Username: alice\n");
		// a keypad letter still pending when a tap right of the text puts the cursor at its end
		Emu.key('2');
		Emu.tap(field[0] + field[2] - 12, field[1] + field[3] / 2);
		Emu.key('2');
		// Two a's rather than a b show that the tap ended the pending letter and the second press
		// started a new one.
		Emu.waitFor("field Username: aliceaa\n");
		Emu.type("\b\b");
		Emu.waitFor("field Username: alice\n");
		Emu.tap(k[0] + 2 + 9 * k[2] + 7 * k[3], k[1] + 2 + 3 * (k[4] + k[5]) + k[4] / 2); // done
		// After done, keyboard() returns null because the screen reports the keyboard closed.
		assertNull(Emu.keyboard());
		Emu.type("x\b"); // a letter switches to the keyboard, whose '@' opens the symbol selector
		Emu.key('@'); // a tap right of the selector's grid enters nothing
		String s = "shm.mobile.shgui.InputMethodKeyboard";
		// x is the selector's last pixel column and y the middle of its first row, 5 pixels below
		// its top; the field must stay unchanged with the selector still open.
		Emu.tap(Integer.parseInt(Emu.value(s, "selector.x")) + Integer.parseInt(Emu.value(s, "selector.xSize")) - 1,
				Integer.parseInt(Emu.value(s, "selector.y")) + 5 + Integer.parseInt(Emu.value(s, "selector.rowSize")) / 2);
		String d = Emu.dump();
		assertTrue(d, d.contains("field Username: alice\n") && d.contains("modal:"));
		Emu.key(-7);
	}

	@Test
	public void b_settingsShowWhatIsSavedCancelKeepsItSetPutsItInForce() throws Exception {
		// Field height follows the font size, so it shows whether Small or Large was put in force.
		int fieldHeight = Emu.bounds(0)[3];
		assertTrue(Emu.settings("Settings").contains(DEFAULTS));
		Emu.focus(1);
		// Fire opens the combo, -2 moves one choice down, and fire picks it.
		keys(-5, -2, -5); // font size: Small
		Emu.focus(2);
		int sounds = SilentMixer.started.get();
		// -3 lowers the volume one step and plays a preview, which SilentMixer counts in started.
		Emu.key(-3); // volume 9: the preview sound plays
		assertEquals(sounds + 1, SilentMixer.started.get());
		toggleChecks();
		Emu.focus(10);
		keys(-5, -2, -5);
		Emu.waitFor("check [ ] Confirm exit");
		Emu.menu("Cancel");
		Emu.waitFor("title: Accounts");
		// Cancel leaves the volume at 100 and the field height as it was.
		assertEquals("100", Emu.value("shm.mobile.shgui.Screen", "sndVolume"));
		assertEquals(fieldHeight, Emu.bounds(0)[3]);
		assertTrue(Emu.settings("Settings").contains(DEFAULTS));

		Emu.focus(1);
		keys(-5, -2, -2, -2, -5); // Large
		Emu.focus(2);
		// Three steps down from 10 give 7, which Screen keeps as sndVolume 70.
		keys(-3, -3, -3); // 7
		toggleChecks();
		Emu.menu("Set");
		Emu.waitFor("title: Accounts");
		// Large fonts make the field taller than the height measured at the start.
		assertTrue(Emu.bounds(0)[3] > fieldHeight);
		assertEquals("70", Emu.value("shm.mobile.shgui.Screen", "sndVolume"));
		String d = Emu.settings("Settings");
		// Each of the six checkboxes is now the reverse of its default.
		assertTrue(d, d.contains("combo Font size: Large\ncheck [ ] Vibrate\ncheck [x] Flash backlight\ncheck [ ] Show avatars "
				+ "in chats\ncheck [ ] Show recent history\ncheck [ ] Use on-screen keyboard\ncheck [ ] Confirm exit\n"));
		Emu.menu("Cancel");
	}

	@Test
	public void c_themesComeFromTheServerApplyAtOnceAndAfterARestart() throws Exception {
		// The Sunset theme's background, served by the stub, against the built-in theme's.
		int sunset = colour("stubs/server/themes/Sunset.shtheme");
		int standard = colour("src/main/resources/shm/mobile/shgui/themes/default.shtheme");
		shows(standard);
		Emu.settings("Settings");
		Emu.focus(9);
		Emu.key(-5);
		// Without a connection the theme list can't be fetched.
		Emu.waitFor("dialog shm.mobile.shgui.InfoDialog: Connect first to get themes.");
		Emu.key(-7);
		Emu.menu("Cancel");
		signIn();
		Emu.settings("Settings");
		Emu.focus(9);
		Emu.key(-5);
		Emu.waitFor("item: Damaged\nitem: Sunset\n");
		Emu.pick("Sunset");
		shows(sunset);
		Emu.pick("Damaged");
		// A theme that fails to load leaves the standard theme in force.
		Emu.waitFor("dialog shm.mobile.shgui.ErrorDialog: Could not load the theme.");
		shows(standard);
		Emu.key(-7);
		Emu.menu("Back");
		// Cancel does not undo a picked theme: Sunset is still in use after the restart.
		Emu.menu("Cancel");
		exitAndRestart();
		shows(sunset);
	}

	@Test
	public void d_aMessageVibratesOrFlashesTheBacklightAsSet() throws Exception {
		// the vibrate and flashBacklight calls the program makes on its Display are written down
		CountingDisplay display = new CountingDisplay();
		// Screen is loaded by the MIDlet's class loader, so the field is reached through it.
		// Replacing the static display routes the program's alert calls into the counter.
		Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("shm.mobile.shgui.Screen")
				.getDeclaredField("display");
		f.setAccessible(true);
		f.set(null, display);
		Emu.menu("Connect");
		Emu.waitFor("group: ");
		try (Peer bob = Peer.signIn("bob", "bob", 0x00, "bob_y", "bob")) {
			bob.send(3, 0x00, "alice_y\0one\0");
			// With b's settings, Vibrate off and Flash backlight on, a message only flashes.
			assertEquals("[flashBacklight]", calls(display));
			Emu.settings("Settings");
			Emu.focus(3);
			Emu.key(-5);
			Emu.focus(4);
			Emu.key(-5);
			Emu.menu("Set");
			Emu.waitGone("title: Settings");
			bob.send(3, 0x00, "alice_y\0two\0");
			// Toggling checkboxes 3 and 4 swaps the settings, so the message now only vibrates.
			assertEquals("[vibrate]", calls(display));
		}
	}

	@Test
	public void e_changingTheConnectionTypeWhileConnectedAsksAndDisconnects() throws Exception {
		Emu.settings("Settings");
		// Proxy fields stay hidden while the connection type is Direct.
		assertFalse(Emu.dump().contains("Proxy host"));
		Emu.focus(10);
		// Two steps down from Direct give HTTPS proxy, which adds host and port fields at 11 and
		// 12.
		keys(-5, -2, -2, -5);
		Emu.waitFor("combo Connection type: HTTPS proxy\nfield Proxy host: \nfield Proxy port: \n");
		Emu.focus(11);
		Emu.type("im.im-service.example");
		Emu.focus(12);
		Emu.type("8080");
		Emu.menu("Set");
		Emu.waitFor("dialog shm.mobile.shgui.QuestionDialog: Changing the connection type disconnects you. Continue?");
		Emu.asked("QuestionDialog");
		// The left soft key answers the question with yes, so the client disconnects.
		Emu.key(-6);
		Emu.waitFor("title: Accounts");
		Emu.waitFor("menu: Connect\n");
		Emu.menu("Connect");
		Emu.waitFor("group: ");
		assertTrue(new String(Files.readAllBytes(Paths.get("target/server.log"))).contains("proxy: CONNECT"));
	}

	@Test
	public void f_aLanguagePackIsDownloadedAndUsedAfterARestart() throws Exception {
		Emu.settings("Settings");
		Emu.focus(0);
		// Three steps down give Romanian; the stub has no pack for it, so English stays.
		keys(-5, -2, -2, -2, -5);
		Emu.waitFor("combo Language: Romanian");
		Emu.menu("Set");
		Emu.waitFor("dialog shm.mobile.shgui.InfoDialog: Could not get the language pack.");
		Emu.key(-7);
		assertTrue(Emu.settings("Settings").contains("combo Language: English"));
		Emu.focus(0);
		// One step down gives French, whose pack downloads; the menu changes only after a restart.
		keys(-5, -2, -5);
		Emu.menu("Set");
		Emu.waitFor("dialog shm.mobile.shgui.InfoDialog: The new language is used after a restart.");
		Emu.key(-7);
		exitAndRestart();
		Emu.waitFor("menu: Paramètres");
		assertTrue(Emu.settings("Paramètres").contains("combo Langue: Français"));
	}

	/** The display's calls on a message, once some have come. */
	static String calls(CountingDisplay display) throws Exception {
		// Polls up to 100 × 100 ms (10 s) for the first call, then waits 300 ms more so later
		// calls from the same message are caught. Clearing the list lets the next message start
		// from empty.
		for (int i = 0; i < 100 && display.calls.isEmpty(); i++)
			Thread.sleep(100);
		Thread.sleep(300);
		String s = display.calls.toString();
		display.calls.clear();
		return s;
	}

	/** Vibrate, backlight, avatars, recent history, on-screen keyboard, confirm exit. */
	static void toggleChecks() {
		// Fire flips each of the six checkboxes at indices 3 to 8.
		for (int i = 3; i < 9; i++) {
			Emu.focus(i);
			Emu.key(-5);
		}
	}

	static void keys(int... codes) {
		for (int c : codes)
			Emu.key(c);
	}

	static void signIn() throws Exception {
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		// Index 1 is the password field.
		Emu.focus(1);
		Emu.type("alice");
		Emu.menu("Connect");
		Emu.waitFor("group: ");
	}

	static void exitAndRestart() throws Exception {
		Emu.menu("Exit");
		// no question (Confirm exit is off): the MIDlet ends
		Emu.restart();
	}

	/** The first colour (screen background) of a theme file. */
	static int colour(String file) throws Exception {
		byte[] b = Files.readAllBytes(Paths.get(file));
		// Packs bytes 9, 10 and 11, each masked to 0–255, into one 24-bit value: 0x12, 0x34, 0x56
		// give 0x123456.
		return (b[9] & 255) << 16 | (b[10] & 255) << 8 | (b[11] & 255);
	}

	/** Waits until the theme with this screen background is in use. */
	static void shows(int colour) throws Exception {
		// A theme may take effect late, so this polls up to 10 s. value returns the field as
		// decimal text, hence the string compare.
		for (int i = 0; i < 100 && !Emu.value("shm.mobile.shgui.Theme", "colorBgScreen").equals("" + colour); i++)
			Thread.sleep(100);
		assertEquals("" + colour, Emu.value("shm.mobile.shgui.Theme", "colorBgScreen"));
	}
}
