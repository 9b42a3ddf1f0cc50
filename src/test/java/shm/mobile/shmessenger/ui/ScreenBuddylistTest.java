/*
 * Each test builds a buddy list or a plain shgui List with null arguments, adds, removes or hides
 * items, then reads the text of getSelectedItem to see where the selection ended up. A one-time
 * setup gives MicroEmulator a J2SE font manager and sets the shared small bold font, so that rows
 * can be measured without an emulator window.
 */
package shm.mobile.shmessenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

import shm.mobile.shgui.DefaultListItem;
import shm.mobile.shgui.List;
import shm.mobile.shgui.Screen;
import shm.mobile.shmessenger.core.Contact;

/**
 * The buddy list's sorted insertion and removal, and the plain list's (the contact search's)
 * insertion, removal and hidden items: the selection stays where the user put it.
 */
public class ScreenBuddylistTest {
	@BeforeClass
	public static void fonts() throws Exception {
		// rows are as high as the MIDP font: MicroEmulator's font manager, without its window
		FontManager fonts = new J2SEFontManager();
		Field context = DeviceImpl.class.getDeclaredField("context");
		context.setAccessible(true);
		// The proxy answers getDeviceFontManager with the J2SE manager and every other
		// EmulatorContext call with null, so only font lookups work through this context.
		context.set(null, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(), new Class<?>[] { EmulatorContext.class },
				(proxy, m, args) -> m.getName().equals("getDeviceFontManager") ? fonts : null));
		DeviceFactory.setDevice(new J2SEDevice());
		// This static font is shared by every test in the class and is set once, before any list
		// is built.
		Screen.fontSmallBold = Font.getDefaultFont();
	}

	private static Contact contact(String name) {
		// The id is the lowercased name plus "_y" (Carl gives carl_y). The display name is kept as
		// given, and the status starts at 0.
		Contact c = new Contact(0, name.toLowerCase() + "_y");
		c.name = name;
		c.status = 0;
		return c;
	}

	@Test
	public void keepsTheSelectedGroupWhenAContactIsSortedInRightBeforeIt() {
		ScreenBuddylist list = new ScreenBuddylist(null, null);
		int friends = list.addGroup(0, "Friends");
		list.addGroup(0, "Work");
		list.addContactItem(contact("Carl"), friends, true);
		list.select(1);
		assertEquals("Work (0)", list.getSelectedItem().toString());
		// Dora sorts into Friends, just ahead of Work. The selection must follow the Work group
		// rather than keep its old index.
		list.addContactItem(contact("Dora"), friends, true);
		assertEquals("Work (0)", list.getSelectedItem().toString());
	}

	/** A buddy list with a fire key: it opens the selected group. */
	static class Buddylist extends ScreenBuddylist {
		Buddylist() {
			super(null, null);
		}

		void fire() {
			action();
		}
	}

	@Test
	public void keepsTheSelectedContactWhenAHiddenOfflineContactBeforeItIsRemoved() {
		Buddylist list = new Buddylist();
		int friends = list.addGroup(0, "Friends");
		Contact anna = contact("Anna");
		anna.status = 1;
		list.addContactItem(anna, friends, true);
		list.addContactItem(contact("Carl"), friends, true);
		// fire acts on the current selection, which no call here has moved, so it opens Friends
		// and lets select(1) reach a contact row.
		list.fire();
		list.select(1);
		// Anna has status 1, so she stays hidden even in the open group and Carl is the row
		// selected. Removing Anna, who sits before Carl, must not shift the selection.
		list.removeContactItems(anna, true);
		assertEquals("Carl", list.getSelectedItem().toString());
	}

	@Test
	public void appendsToTheLastGroupLeftWhenTheNewestIsRemoved() {
		ScreenBuddylist list = new ScreenBuddylist(null, null);
		int friends = list.addGroup(0, "Friends");
		list.select(list.addGroup(0, "Work"));
		// addGroup returns the new group's index. Work is selected through that index and then
		// removed, leaving Friends as the last group for appendItem to fill.
		list.removeGroup((ListItemGroup) list.getSelectedItem());
		list.appendItem(new ListItemContact(contact("Carl")));
		assertEquals(1, list.getItemCount(friends));
	}

	private static DefaultListItem item(String text, boolean visible) {
		DefaultListItem item = new DefaultListItem(text, null);
		item.setVisible(visible);
		return item;
	}

	@Test
	public void listKeepsTheSelectionWhenAHiddenItemBeforeItIsRemovedOrAnItemIsInsertedAtIt() {
		List list = new List(null);
		DefaultListItem hidden = item("hidden", false);
		list.addItem(item("Anna", true), false);
		list.addItem(hidden, false);
		list.addItem(item("Carl", true), false);
		list.select(1);
		list.removeItem(hidden, false);
		assertEquals("Carl", list.getSelectedItem().toString());
		// Putting the hidden item back at position 1, ahead of Carl, moves Carl down one place in
		// storage. The selection must move with him.
		list.insertItem(1, hidden);
		assertEquals("Carl", list.getSelectedItem().toString());
	}

	@Test
	public void listSelectsNoHiddenFirstItem() {
		List list = new List(null);
		list.addItem(item("hidden", false), false);
		try {
			// With nothing selected, getSelectedItem throws ArrayIndexOutOfBoundsException.
			// Reaching fail means the hidden item was picked.
			fail("selected " + list.getSelectedItem());
		} catch (ArrayIndexOutOfBoundsException e) {
			// nothing is selected
		}
	}
}
