/*
 * Checks the label packs: the English pack covers every key the sources name, and placeholders and
 * missing keys resolve as expected. Each test first clears the shared static map so loads don't
 * mix.
 */
package shm.mobile.l10n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class LabelsTest {
	@Test
	public void englishPackHasEveryKeyTheCodeUses() throws Exception {
		Labels.labels.clear();
		Labels.load(new FileInputStream("src/main/resources/res/l10n/labels_en.pak"));
		assertEquals("1.0.0", Labels.labels.get("version"));
		// Only literal keys in getLabel("...") calls are found; keys built at run time go
		// unchecked.
		Pattern key = Pattern.compile("getLabel\\(\"([^\"]*)\"\\)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = key.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find())
					assertTrue(f + ": " + m.group(1), Labels.labels.containsKey(m.group(1)));
			}
		}
	}

	@Test
	public void messagesFillPlaceholdersAndMissingKeysNeverGiveNull() throws Exception {
		Labels.labels.clear();
		// The pack has a # comment line, CRLF line ends and an escaped \n that becomes a newline;
		// {1} takes B and {0} takes A.
		Labels.load(new java.io.ByteArrayInputStream("# c\r\na=x {1} y {0}\\nz\r\n".getBytes("UTF-8")));
		assertEquals("x B y A\nz", Labels.getMessage(Labels.getLabel("a"), new String[] { "A", "B" }));
		// A missing key comes back as itself.
		assertEquals("missing", Labels.getLabel("missing"));
		assertEquals("", Labels.getLabel(""));
	}

	@Test
	public void aPlaceholderInAnInsertedNameStaysAsItIs() {
		// Inserted text is not scanned again, so the {1} inside Eve's name stays.
		assertEquals("Eve {1} invites you to a conference:\nhi\nJoin?",
				Labels.getMessage("{0} invites you to a conference:\n{1}\nJoin?", new String[] { "Eve {1}", "hi" }));
	}
}
