/*
 * Callback through which a search hands back the chosen contact.
 */
package shm.mobile.shmessenger.ui;

import shm.mobile.shmessenger.core.Contact;

public interface ContactSearchListener {
	public void contactSelected(Contact contact);
}
