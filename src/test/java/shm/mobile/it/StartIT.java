/*
 * Starts the MIDlet without the stub server and checks the first screen, multi-tap and keyboard
 * typing, and that settings and typed text survive an exit and restart.
 */
package shm.mobile.it;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, settings kept across a restart, exit, typing (issue 2). */
public class StartIT {
	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
	}

	@Test
	public void opensTheServicesScreenInEnglish() throws Exception {
		String d = Emu.waitFor("label: ");
		assertTrue(d, d.contains("title: Accounts\nfield Username: "));
		assertTrue(d, d.contains("\nfield Password: ") && d.contains("\nlabel: No IM accounts yet."));
		assertTrue(d, d.contains("menu: Connect\nmenu: Add account\nmenu: Add account/Yahoo!"));
		assertTrue(d, d.contains("menu: Add account/MSN\nmenu: Add account/GTalk\nmenu: Add account/Facebook\nmenu: Settings\nmenu: Exit\n"));
	}

	@Test
	public void typesFromTheKeypadAndTheKeyboard() throws Exception {
		Emu.focus(1);
		// Two presses of 2 cycle to b; after the 800 ms pause a single 3 gives d.
		Emu.key('2');
		Emu.key('2');
		Emu.waitFor("field Password: b");
		Thread.sleep(800);
		Emu.key('3');
		Emu.waitFor("field Password: bd");
		Thread.sleep(1500);
		// Letters that are not keypad digits come in as themselves through the full keyboard.
		Emu.type("xy");
		Emu.waitFor("field Password: bdxy");
	}

	@Test
	public void settingsAndProxyUserAreKeptAfterExitAndRestart() throws Exception {
		String d = Emu.settings("Settings");
		assertTrue(d, d.contains("check [x] Vibrate"));
		Emu.focus(3);
		Emu.key(-5);
		Emu.waitFor("check [ ] Vibrate");
		Emu.menu("Set");
		Emu.waitFor("title: Accounts");
		Emu.focus(0);
		Emu.type("alice");
		Emu.menu("Exit");
		// Confirm exit is still on here, so exiting asks; -6 answers yes.
		Emu.asked("QuestionDialog");
		Emu.key(-6);
		Emu.restart();
		Emu.waitFor("field Username: alice");
		// the letters typed before chose the full keyboard, which is kept: '2' types a 2
		Emu.focus(1);
		Emu.key('2');
		Emu.key('2');
		// The password text from before the exit is still there, and each 2 now adds a 2.
		Emu.waitFor("field Password: bdxy22\n");
		Emu.menu("Settings");
		Emu.waitFor("check [ ] Vibrate");
	}
}
