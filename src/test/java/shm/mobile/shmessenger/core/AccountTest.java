/*
 * Round-trips one Account through serialize and deserialize and checks that the protocol, both
 * flags, the username and a password with a space come back unchanged.
 */
package shm.mobile.shmessenger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest {
	@Test
	public void serializeAndDeserializeKeepEveryField() {
		Account a = new Account();
		a.protocol = 2;
		a.enabled = true;
		a.loginInvisible = true;
		a.username = "user@example";
		a.password = "p w";
		Account b = Account.deserialize(a.serialize());
		assertEquals(2, b.protocol);
		assertTrue(b.enabled && b.loginInvisible);
		assertEquals("user@example", b.username);
		assertEquals("p w", b.password);
	}
}
