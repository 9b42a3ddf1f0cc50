package shm.mobile.it;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignInIT {
	@BeforeClass
	public static void start() throws Exception {
		Emu.startServer();
		Emu.start();
	}

	@Test
	public void signsInAndShowsTheBuddyList() throws Exception {
		Emu.menu("Add account/Yahoo!");
		Emu.waitFor("modal:");
		Emu.focus(0);
		Emu.type("alice_y");
		Emu.focus(1);
		Emu.type("alice");
		Emu.menu("Set");
		Emu.waitGone("modal:");
		Emu.focus(0);
		Emu.type("alice");
		Emu.focus(1);
		Emu.type("alice");
		Emu.menu("Connect");
		System.out.println(Emu.waitFor("group: "));
	}
}
