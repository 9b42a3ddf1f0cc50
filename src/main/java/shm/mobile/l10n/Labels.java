package shm.mobile.l10n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the user interface by key. A pack is UTF-8 text of key=value lines; lines that
 * start with '#' are skipped and "\n" in a value stands for a line break. In a message text,
 * {0} to {9} stand for the arguments given to getMessage.
 */
public class Labels
{
	public static Hashtable labels = new Hashtable();

	/**
	 * Never null: a missing key gives the key itself.
	 */
	public static String getLabel(String key)
	{
		String label = (String)labels.get(key);
		return label == null ? key : label;
	}

	public static String getMessage(String text, String[] args)
	{
		// One pass over the text, so a placeholder inside an inserted argument stays as it is.
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < text.length(); k++)
		{
			char c = text.charAt(k);
			int i = c == '{' && k + 2 < text.length() && text.charAt(k + 2) == '}' ? text.charAt(k + 1) - '0' : -1;
			if (i >= 0 && i < args.length)
			{
				sb.append(args[i]);
				k += 2;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Reads a pack into labels, over the texts already there.
	 */
	public static void load(InputStream in)
	throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1)
			bout.write(buf, 0, n);
		String text = new String(bout.toByteArray(), "UTF-8");
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0)
				continue;
			labels.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
		}
	}

	private static String unescape(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n')
			{
				sb.append('\n');
				i++;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
