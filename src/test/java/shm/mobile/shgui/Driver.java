package shm.mobile.shgui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The tests' hands and eyes inside the MIDlet: loaded by MicroEmulator's MIDlet class loader, it
 * presses keys, picks menu commands and list items as a user does, and reads back what the screen
 * shows as text. Only JDK types cross to the tests.
 */
public class Driver
{
	/** What the screen shows: title, widgets, dialogs, popup, menu and back command, one per line. */
	public static String dump()
	{
		Screen s = Widget.screen;
		StringBuffer sb = new StringBuffer();
		synchronized (s.mutex)
		{
			Widget cur = s.getCurrent();
			if (cur != null)
			{
				sb.append("title: ").append(cur.getTitle()).append('\n');
				walk(cur, sb);
			}
			for (Enumeration e = ((Vector)field(s, Screen.class, "modals")).elements(); e.hasMoreElements();)
			{
				Object m = e.nextElement();
				if (m instanceof InfoDialog && ((InfoDialog)m).label != null)
					sb.append("dialog ").append(m.getClass().getName()).append(": ").append(((InfoDialog)m).label.getText()).append('\n');
				else if (m instanceof Widget)
				{
					sb.append("modal: ").append(((Widget)m).getTitle()).append('\n');
					walk((Widget)m, sb);
				}
			}
			if (((Boolean)field(s, Screen.class, "popup")).booleanValue())
				sb.append("popup: ").append(field(s, Screen.class, "popupText")).append('\n');
			menu(s.cmdMenu, "menu: ", sb);
			if (s.cmdBack != null)
				sb.append("back: ").append(s.cmdBack.getText()).append('\n');
		}
		return sb.toString();
	}

	private static void menu(Vector cmds, String prefix, StringBuffer sb)
	{
		for (int i = 0; cmds != null && i < cmds.size(); i++)
		{
			Command c = (Command)cmds.elementAt(i);
			if (!c.visible)
				continue;
			sb.append(prefix).append(c.getText()).append('\n');
			menu(c.getSubCommands(), prefix + c.getText() + "/", sb);
		}
	}

	private static void walk(Widget w, StringBuffer sb)
	{
		if (w instanceof TextField)
			sb.append("field ").append(((TextField)w).title).append(": ").append(((TextField)w).getText()).append('\n');
		else if (w instanceof CheckBox)
			sb.append("check ").append(((CheckBox)w).isSelected() ? "[x] " : "[ ] ").append(((CheckBox)w).getText()).append('\n');
		else if (w instanceof ComboBox)
			sb.append("combo ").append(field(w, ComboBox.class, "caption")).append(": ").append(((ComboBox)w).getSelectedItem()).append('\n');
		else if (w instanceof Label)
			sb.append("label: ").append(((Label)w).getText()).append('\n');
		else if (w instanceof Balloon)
			sb.append("balloon ").append(w.getTitle()).append(": ").append(((Label)field(w, Balloon.class, "label")).getText()).append('\n');
		else if (w instanceof List || w instanceof GroupedList)
		{
			Vector items = w instanceof List ? ((List)w).items : ((GroupedList)w).items;
			for (int i = 0; i < items.size(); i++)
			{
				ListItem item = (ListItem)items.elementAt(i);
				if (item.visible)
					sb.append(item instanceof ListGroup ? "group: " : "item: ").append(item).append('\n');
			}
		}
		else if (w instanceof TabFolder)
		{
			TabFolder t = (TabFolder)w;
			for (int i = 0; i < t.getTabCount(); i++)
				sb.append(t.getCurrentIndex() == i ? "tab* " : "tab ").append(t.getTab(i).getTitle()).append('\n');
			if (t.getCurrent() != null)
				walk(t.getCurrent(), sb);
		}
		else if (w instanceof Panel)
		{
			Vector v = ((Panel)w).getWidgets();
			for (int i = 0; i < v.size(); i++)
				walk((Widget)v.elementAt(i), sb);
		}
	}

	/** Picks a menu command by its path of texts, e.g. "Add account/Yahoo!", or the back command. */
	public static void menu(String path)
	{
		Screen s = Widget.screen;
		Command c = s.cmdBack != null && s.cmdBack.getText().equals(path) ? s.cmdBack : null;
		Vector cmds = s.cmdMenu;
		int start = 0;
		while (c == null || start > 0)
		{
			int end = path.indexOf('/', start);
			String name = path.substring(start, end < 0 ? path.length() : end);
			c = null;
			for (int i = 0; cmds != null && i < cmds.size() && c == null; i++)
				if (((Command)cmds.elementAt(i)).getText().startsWith(name) && ((Command)cmds.elementAt(i)).visible)
					c = (Command)cmds.elementAt(i);
			if (c == null)
				throw new IllegalStateException("no command " + path + " in\n" + dump());
			if (end < 0)
				break;
			cmds = c.getSubCommands();
			start = end + 1;
		}
		Menu.process(c);
	}

	/** A key press and release on the screen's canvas (soft keys -6 left, -7 right, -5 fire). */
	public static void key(int keyCode)
	{
		Widget.screen.callKeyPressed(keyCode);
		Widget.screen.callKeyReleased(keyCode);
	}

	/** Types the text on the keyboard into the focused field. */
	public static void type(String text)
	{
		for (int i = 0; i < text.length(); i++)
			key(text.charAt(i));
	}

	/** Moves the focus to the index-th widget of the current panel, as a tap on it does. */
	public static void focus(int index)
	{
		Panel p = (Panel)current();
		p.setFocusedWidget((Widget)p.getWidgets().elementAt(index));
	}

	/** Fires the first visible list item of the current screen whose text contains the given text. */
	public static void pick(String text)
	{
		Widget w = current();
		if (w instanceof Panel)
			for (int i = 0; i < ((Panel)w).getWidgets().size(); i++)
			{
				Object o = ((Panel)w).getWidgets().elementAt(i);
				if (o instanceof List || o instanceof GroupedList)
				{
					w = (Widget)o;
					break;
				}
			}
		if (w instanceof GroupedList)
		{
			GroupedList g = (GroupedList)w;
			for (int i = 0; i < g.items.size(); i++)
			{
				ListItem item = (ListItem)g.items.elementAt(i);
				if (item.visible && item.toString().indexOf(text) >= 0)
				{
					g.listener.actionPerformed(item);
					return;
				}
			}
		}
		else
		{
			List l = (List)w;
			for (int i = 0; i < l.items.size(); i++)
			{
				ListItem item = (ListItem)l.items.elementAt(i);
				if (item.visible && item.toString().indexOf(text) >= 0)
				{
					l.selected = i;
					l.listener.actionPerformed(i);
					return;
				}
			}
		}
		throw new IllegalStateException("no item " + text + " in\n" + dump());
	}

	/** A private field's value, read by reflection. */
	static Object field(Object o, Class c, String name)
	{
		try
		{
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/** The top modal panel (a dialog with fields) or else the current screen or tab. */
	private static Widget current()
	{
		Vector modals = (Vector)field(Widget.screen, Screen.class, "modals");
		if (modals.size() > 0 && modals.lastElement() instanceof Panel)
			return (Widget)modals.lastElement();
		Widget w = Widget.screen.getCurrent();
		return w instanceof TabFolder ? ((TabFolder)w).getCurrent() : w;
	}

	/**
	 * What dump leaves out: tabs asking for attention ("notify: title"), status bars ("status:
	 * text") and balloons with their pictures ("balloon title: text", images in the text as [its
	 * text], "+picture <width>" for a shown side picture).
	 */
	public static String details()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (Widget.mutex)
		{
			Widget w = Widget.screen.getCurrent();
			if (w instanceof TabFolder)
			{
				TabFolder t = (TabFolder)w;
				for (int i = 0; i < t.getTabCount(); i++)
					if (t.getTab(i).notifyAction)
						sb.append("notify: ").append(t.getTab(i).getTitle()).append('\n');
				w = t.getCurrent();
			}
			details(w, sb);
		}
		return sb.toString();
	}

	private static void details(Widget w, StringBuffer sb)
	{
		if (w instanceof StatusBar)
			sb.append("status: ").append(field(w, StatusBar.class, "text")).append('\n');
		else if (w instanceof Balloon)
		{
			sb.append("balloon ").append(w.getTitle()).append(": ");
			Vector items = (Vector)field(field(w, Balloon.class, "label"), Label.class, "items");
			for (int i = 0; i < items.size(); i++)
			{
				Object o = items.elementAt(i);
				if (o instanceof Label.ImageItem)
					sb.append('[').append(((Label.ImageItem)o).attachment).append(']');
				else
					sb.append(((Label.TextItem)o).sb.toString().replace('\0', ' ').replace("\1", ""));
			}
			javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image)field(w, Balloon.class, "img");
			if (img != null && ((Boolean)field(w, Balloon.class, "imgVisible")).booleanValue())
				sb.append(" +picture ").append(img.getWidth());
			sb.append('\n');
		}
		else if (w instanceof Panel)
		{
			Vector v = ((Panel)w).getWidgets();
			for (int i = 0; i < v.size(); i++)
				details((Widget)v.elementAt(i), sb);
		}
	}

	/** The value of a field path from a class's static field, e.g. ("shm.mobile.shgui.Menu", "cmdProc.active"). */
	public static String value(String className, String path) throws Exception
	{
		Object o = null;
		Class c = Class.forName(className);
		for (int start = 0; start <= path.length(); )
		{
			int end = path.indexOf('.', start) < 0 ? path.length() : path.indexOf('.', start);
			java.lang.reflect.Field f = null;
			for (Class k = c; f == null && k != null; k = k.getSuperclass())
				try
				{
					f = k.getDeclaredField(path.substring(start, end));
				}
				catch (NoSuchFieldException e)
				{
				}
			f.setAccessible(true);
			o = f.get(o);
			if (o == null)
				break;
			c = o.getClass();
			start = end + 1;
		}
		return String.valueOf(o);
	}

	/** Fires the first visible item containing the text in the top modal list (file chooser, floating list). */
	public static void pickModal(String text)
	{
		List l = (List)((Vector)field(Widget.screen, Screen.class, "modals")).lastElement();
		for (int i = 0; i < l.items.size(); i++)
			if (((ListItem)l.items.elementAt(i)).visible && l.items.elementAt(i).toString().indexOf(text) >= 0)
			{
				l.selected = i;
				l.listener.actionPerformed(i);
				return;
			}
		throw new IllegalStateException("no item " + text + " in\n" + dump());
	}

	/** The progress bars of the current screen (which dump leaves out): "bar <text>: value/max". */
	public static String bars()
	{
		StringBuffer sb = new StringBuffer();
		synchronized (Widget.mutex)
		{
			Widget w = Widget.screen.getCurrent();
			if (w instanceof TabFolder)
				w = ((TabFolder)w).getCurrent();
			for (int i = 0; w instanceof Panel && i < ((Panel)w).getWidgets().size(); i++)
			{
				Object o = ((Panel)w).getWidgets().elementAt(i);
				if (o instanceof ProgressBar)
					sb.append("bar ").append(((ProgressBar)o).getText()).append(": ").append(((ProgressBar)o).getValue()).append('/').append(((ProgressBar)o).getMaxValue()).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Selects the first visible row of the current list whose text contains the given text, as the
	 * arrow keys do; a collapsed group is first opened with the fire key.
	 */
	public static void select(String text)
	{
		Widget w = current();
		Vector v = w instanceof Panel ? ((Panel)w).getWidgets() : new Vector();
		for (int i = 0; i < v.size(); i++)
			if (v.elementAt(i) instanceof List)
				w = (Widget)v.elementAt(i);
		if (w instanceof GroupedList)
		{
			GroupedList g = (GroupedList)w;
			int row = -1, groupRow = -1;
			ListGroup group = null;
			for (int i = 0; i < g.items.size(); i++)
			{
				ListItem item = (ListItem)g.items.elementAt(i);
				if (item instanceof ListGroup)
				{
					group = (ListGroup)item;
					groupRow = ++row;
				}
				else if (item.visible && group.expanded)
					row++;
				if (item.visible && item.toString().indexOf(text) >= 0)
				{
					if (item != group && !group.expanded)
					{
						g.select(groupRow);
						key(-5);
						select(text);
					}
					else
						g.select(row);
					return;
				}
			}
		}
		else
		{
			List l = (List)w;
			for (int i = 0, row = 0; i < l.items.size(); i++)
			{
				ListItem item = (ListItem)l.items.elementAt(i);
				if (item.visible && item.toString().indexOf(text) >= 0)
				{
					l.select(row);
					return;
				}
				if (item.visible)
					row++;
			}
		}
		throw new IllegalStateException("no row " + text + " in\n" + dump());
	}

	/** A tap on the screen at x, y: pointer press, then release. */
	public static void tap(int x, int y)
	{
		Widget.screen.callPointerPressed(x, y);
		Widget.screen.callPointerReleased(x, y);
	}

	/** x, y, width, height of the index-th widget of the current panel (as in focus). */
	public static int[] bounds(int index)
	{
		Widget w = (Widget)((Panel)current()).getWidgets().elementAt(index);
		return new int[] { w.x, w.y, w.xSize, w.ySize };
	}

	/** The open on-screen keyboard: x, y, key width, gap width, key height, gap height; null if closed. */
	public static int[] keyboard()
	{
		if (!Widget.screen.isVirtualKeyboardOpen())
			return null;
		Widget k = (Widget)field(Widget.screen, Screen.class, "vKeyb");
		String[] f = { "keyXSize", "gapXSize", "keyYSize", "gapYSize" };
		int[] r = { k.x, k.y, 0, 0, 0, 0 };
		for (int i = 0; i < f.length; i++)
			r[2 + i] = ((Integer)field(k, VirtualKeyboard.class, f[i])).intValue();
		return r;
	}
}
