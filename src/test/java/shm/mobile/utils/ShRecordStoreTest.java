/*
 * Runs ShRecordStore on MicroEmulator's in-memory record store, reached through a proxied
 * MicroEmulator whose only non-null answer is that store manager. It checks that a second save too
 * large for the free space leaves the first table loadable.
 */
package shm.mobile.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Settings saved to a store: a save that does not fit leaves the table saved before. */
public class ShRecordStoreTest {
	@Test
	public void aSaveIntoAFullStoreKeepsTheTableSavedBefore() {
		MemoryRecordStoreManager nearlyFull = new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl rs) {
				// Reports 32 bytes free whatever the store holds, so the first small table fits
				// and the one with the proxy host added does not.
				return 32;
			}
		};
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> m.getName().equals("getRecordStoreManager") ? nearlyFull : null));
		Hashtable<String, String> settings = new Hashtable<>();
		settings.put("language", "en");
		ShRecordStore.saveHashtable("shmessenger.settings", settings);
		settings.put("proxyHost", "proxy.example.org");
		ShRecordStore.saveHashtable("shmessenger.settings", settings);
		assertEquals("en", ShRecordStore.loadHashtable("shmessenger.settings").get("language"));
	}
}
