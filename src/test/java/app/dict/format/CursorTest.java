/*
 * Checks that a Cursor turns a written paragraph into cells, vocabulary words, links and text.
 * Each test writes a module with ModuleWriter, opens it through PoolManager, seeks a paragraph and
 * releases the reader at the end.
 */
package app.dict.format;

import static org.junit.Assert.assertEquals;

import app.pool.PoolManager;

import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CursorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void readsCellsLinksAndText() throws IOException {
		String markup = "I <b>begynnelsen</b> skapte <i>Gud</i> <h>himmelen</h> og jorden.\nSe ^Forklaring^Hlp BareNT^ her.";
		DictionaryLoader d = PoolManager.openReader(DictionaryLoaderTest.record(
				new ModuleWriter("Bok").write(dir.newFile(), 1, "Forord", markup)));
		Cursor c = d.createView();
		// indexStart 1 puts "Forord" at paragraph 1 and the markup at 2.
		c.seek(2);

		TextBuffer2[] cells = c.getCells(null);
		StringBuilder cellText = new StringBuilder();
		for (int i = 0; i < c.getCellCount(); i++) {
			cellText.append(cells[i].content()).append('|');
		}
		// Thirteen cells: one per word and mark, an empty one for the line break, and the link's
		// label as a cell of its own.
		assertEquals("I|begynnelsen|skapte|Gud|himmelen|og|jorden|.||Se|Forklaring|her|.|", cellText.toString());
		assertEquals(0x81, cells[1].state);
		assertEquals(0x21, cells[3].state);
		assertEquals(0x41, cells[4].state);
		assertEquals(0x00, cells[6].state);
		assertEquals(0x04, cells[8].state);
		assertEquals(4, cells[10].type);
		byte[] word = new byte[50];
		assertEquals("Gud", new String(word, 0, d.vocabulary.readWord(cells[3].wordNumber, word), "iso-8859-1"));
		// The punctuation cell carries 0x3fffffff rather than a vocabulary number.
		assertEquals(0x3fffffff, cells[7].wordNumber);
		Hyperlink link = (Hyperlink) c.targets.iterator().next();
		assertEquals(LinkType.hlHelp, link.linkType);
		assertEquals("BareNT", link.target);
		assertEquals("BareNT", ((Hyperlink) link.clone()).target);
		assertEquals(12, c.size());
		assertEquals("jorden", c.readEntries(null)[6].word());

		// Formatted text drops the tags and shows the link by its label; with formatted off the
		// tags stay, but the link still shows only its label.
		assertEquals("I begynnelsen skapte Gud himmelen og jorden.\nSe Forklaring her.", c.getText());
		c.formatted = false;
		assertEquals("I <b>begynnelsen</b> skapte <i>Gud</i> <h>himmelen</h> og jorden.\nSe Forklaring her.", c.getText());
		PoolManager.release(d);
	}

	@Test
	public void paragraphOutsideTheRangeHasNoCells() throws IOException {
		DictionaryLoader nt = PoolManager.openReader(DictionaryLoaderTest.record(
				new ModuleWriter("NT").bible(dir.newFile(), Map.of(23211, "Ættetavle for Jesus Kristus"))));
		Cursor c = nt.createView();
		c.seek(23211);
		assertEquals(4, c.getCellCount());
		// Paragraphs 0 and 23210 lie before this NT-only module's range and 31168 after it: no
		// cells and empty text, without an exception.
		for (int outside : new int[] { 0, 23210, 31168 }) {
			c.seek(outside);
			assertEquals(0, c.getCellCount());
			assertEquals("", c.getText());
		}
		// the reader's placeholder for such a paragraph
		c.appendText("GT-vers finnes ikke i NT-tekster. ^Forklaring^Hlp BareNT^", false, false);
		assertEquals("GT-vers finnes ikke i NT-tekster. Forklaring\n", c.getText());
		assertEquals(4, c.getCells(null)[5].type);
		assertEquals("BareNT", ((Hyperlink) c.targets.get(0)).target);
		PoolManager.release(nt);
	}
}
