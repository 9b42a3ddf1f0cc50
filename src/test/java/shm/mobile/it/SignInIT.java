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
		Emu.addAccount("Yahoo!", "alice_y", "alice");
		Emu.connect("alice", "alice");
		System.out.println(Emu.waitFor("group: "));
	}
}
