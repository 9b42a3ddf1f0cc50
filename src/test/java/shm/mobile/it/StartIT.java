package shm.mobile.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {
	@Test
	public void opensTheServicesScreenInEnglish() throws Exception {
		Emu.start();
		String d = Emu.waitFor("label: ");
		System.out.println(d);
		assertTrue(d, d.contains("title: Accounts"));
	}
}
