/*
 * Runs plain, quoted, bracketed, grouped, negated and wildcard queries through SearchParser
 * against a seven-paragraph module and checks which paragraphs match. Each test writes TEXT into a
 * fresh temporary module with ModuleWriter, opens a pooled DictionaryLoader, queries it and
 * releases it. The find helper folds the parser's nodes into one Bitmap and renders the hits as a
 * string of paragraph digits. That rendering is unambiguous only because every module here has
 * fewer than ten paragraphs.
 */
package app.dict.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.pool.PoolManager;

import java.io.IOException;

import lib.shared.enums.util.EnumSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchParserTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Paragraph numbers are indexes into this array, so an expected result of "02" means TEXT[0]
	 * and TEXT[2]; paragraph 4 holds the upper-case "GUD" that the exact-case queries rely on.
	 */
	static final String[] TEXT = {
			"I begynnelsen skapte Gud himmelen og jorden.",
			"Og jorden var øde og tom, og det var mørke over dypet.",
			"Og Gud sa: Det bli lys! Og det ble lys.",
			"Gud så at lyset var godt, og Gud skilte lyset fra mørket.",
			"GUD kalte lyset dag, og mørket kalte han natt.",
			"Herren er min hyrde, jeg mangler ingen ting.",
			"Han lar meg ligge i grønne enger." };

	DictionaryLoader open(ModuleWriter w) throws IOException {
		// Writes TEXT into a new file in the temporary folder and opens a pooled reader on it;
		// each caller must release the reader with PoolManager.release.
		return PoolManager.openReader(DictionaryLoaderTest.record(w.write(dir.newFile(), 0, TEXT)));
	}

	/** The paragraphs that a query hits, its nodes combined by kind as the reader's search does. */
	static String find(DictionaryLoader d, String query, Bitmap words) {
		SearchParser parser = new SearchParser(d);
		parser.parse(query, 1, 0, true);
		// Sized by the header's indexEnd, so a complemented node covers exactly the module's
		// paragraphs and nothing beyond them.
		Bitmap hits = new Bitmap(d.info.header.indexEnd);
		// A single scratch bitmap is reused for every node, so collectHits must overwrite it
		// rather than add to it, or hits from earlier nodes would leak into later ones.
		Bitmap tmp = new Bitmap();
		for (int i = 0; i < parser.nodes.size(); i++) {
			SearchNode node = (SearchNode) parser.nodes.get(i);
			node.collectHits(tmp, words);
			// Kinds with ordinal 3 or above are complemented first; then the first node, ordinal 1
			// and ordinal 4 are OR'd in and every other node is AND'd. For example, "Gud !lyset"
			// ANDs Gud's 0234 with the complement of lyset's 34, which is 01256, leaving 02.
			int operator = EnumSupport.ordinalOf(node.kind);
			if (operator >= 3) {
				tmp.invert();
			}
			// The first node is always OR'd into the empty result; ANDing it would leave the
			// result empty whatever the query.
			if (i == 0 || operator == 1 || operator == 4) {
				hits.or(tmp);
			} else {
				hits.and(tmp);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Walks the set bits in ascending order, and next returns -1 once no higher bit is set.
		for (int p = hits.first(); p != -1; p = hits.next(p + 1)) {
			sb.append(p);
		}
		return sb.toString();
	}

	@Test
	public void findsParagraphsAndMarksHitWords() throws IOException {
		DictionaryLoader d = open(new ModuleWriter("Bok"));
		// Sized by the vocabulary's word count; collectHits marks every word a node matched, even
		// in paragraphs that a later AND drops.
		Bitmap words = new Bitmap(d.vocabulary.header.wordCount);
		// Only paragraph 0 holds both words. Paragraph 4's GUD is still marked in words, because
		// the marking happens per node before the two nodes are combined.
		assertEquals("0", find(d, "gud jorden", words));
		Cursor c = d.createView();
		c.seek(4);
		// Cell 0 of paragraph 4 is "GUD" and cell 2 is "lyset", which matches neither query word.
		assertTrue(words.contains(c.getCells(null)[0].wordNumber));
		assertFalse(words.contains(c.getCells(null)[2].wordNumber));
		PoolManager.release(d);
	}

	@Test
	public void eachOperator() throws IOException {
		DictionaryLoader d = open(new ModuleWriter("Bok"));
		// Both terms are required, and only paragraph 2 contains both "Gud" and the whole word
		// "lys"; "lyset" does not count as "lys".
		assertEquals("2", find(d, "+Gud +lys", null));
		// Gud matches case-insensitively in 0, 2, 3 and 4, and Herren adds 5.
		assertEquals("02345", find(d, "Gud |Herren", null));
		assertEquals("02", find(d, "Gud !lyset", null));
		// The complement of Gud's 0234 over seven paragraphs is 156; ORing in Herren's 5 leaves
		// 156.
		assertEquals("156", find(d, "Herren |!Gud", null));
		assertEquals("01", find(d, "\"og jorden\"", null));
		// a phrase may run into the next paragraph
		assertEquals("0", find(d, "\"jorden og\"", null));
		assertEquals("2", find(d, "\"lys\"", null));
		// Paragraphs 3 and 4 both have Gud before lyset, but only paragraph 3 also has lyset
		// before a later Gud, so the expected results show that the bracket keeps word order.
		assertEquals("34", find(d, "[Gud lyset]", null));
		assertEquals("3", find(d, "[lyset Gud]", null));
		// Either word is enough here: natt is in 4 and hyrde in 5.
		assertEquals("45", find(d, "(natt hyrde)", null));
		// The = prefix matches case exactly, so only the upper-case GUD in paragraph 4 hits.
		assertEquals("4", find(d, "=GUD", null));
		assertEquals("", find(d, "=lys*", null));
		PoolManager.release(d);
		// a module that takes no sign as punctuation (encoding mode 2): an empty quote before a group
		DictionaryLoader g = PoolManager.openReader(DictionaryLoaderTest.record(
				new ModuleWriter("Bok").write(dir.newFile("GRESKNTO.DAT"), 0, TEXT)));
		// The result is paragraph 4 alone, the same as for "(natt hyrde)" with hyrde's paragraph 5
		// dropped.
		assertEquals("4", find(g, "(natt hyrde) |\"\"(Gud)", null));
		PoolManager.release(g);
	}

	@Test
	public void wildcards() throws IOException {
		DictionaryLoader d = open(new ModuleWriter("Bok"));
		// Both "lys" (2) and "lyset" (3, 4) match the trailing star.
		assertEquals("234", find(d, "lys*", null));
		assertEquals("34", find(d, "*ket", null));
		assertEquals("2", find(d, "l?s", null));
		// The ? stands for the ø in "mørke" (1) and "mørket" (3, 4).
		assertEquals("134", find(d, "m?rke*", null));
		// the last word of the vocabulary
		assertEquals("15", find(d, "*de", null));
		assertEquals("34", find(d, "*ys*t", null));
		// A lone ? matches any one-letter word: "I" in paragraph 0 and "i" in paragraph 6,
		// ignoring case.
		assertEquals("06", find(d, "?", null));
		assertEquals("134", find(d, "mørke*", null));
		int[] count = new int[1];
		// searchWord writes into count[0] how many vocabulary words the pattern matches, here
		// "mørke" and "mørket".
		d.vocabulary.searchWord("mørke*", count);
		assertEquals(2, count[0]);
		d.vocabulary.searchWord("engel", count);
		// A word absent from the vocabulary leaves a count of zero rather than the previous value
		// of 2.
		assertEquals(0, count[0]);
		PoolManager.release(d);
		DictionaryLoader n = PoolManager.openReader(DictionaryLoaderTest.record(
				new ModuleWriter("Bok").write(dir.newFile(), 0, "Kapittel 3", "Vers 12 og 125")));
		// Numbers are indexed as words, so "12*" reaches both 12 and 125 in paragraph 1.
		assertEquals("1", find(n, "12*", null));
		PoolManager.release(n);
	}

	@Test
	public void hitListCodings() throws IOException {
		// Each hit-list coding must give the same search results; a coding of 0 is written
		// uncompressed and the others with compression 1.
		for (int bits : new int[] { 0, 2, 8 }) {
			ModuleWriter w = new ModuleWriter("Bok");
			w.compression = bits == 0 ? 0 : 1;
			w.hitBits = bits;
			DictionaryLoader d = open(w);
			assertEquals("02345", find(d, "Gud |Herren", null));
			assertEquals("6", find(d, "grønne", null));
			PoolManager.release(d);
		}
	}
}
