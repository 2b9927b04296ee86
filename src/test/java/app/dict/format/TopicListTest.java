/*
 * Checks TopicList against files written by ModuleWriter.topics: header titles, section names,
 * name search and per-key topic lookups that fill a Bitmap. It also covers an offset table whose
 * last entry is rewritten in place, and a Bitmap rebuilt from its own raw bytes. The ids helper
 * turns a Bitmap into space-separated ascending indexes for comparison.
 */
package app.dict.format;

import static org.junit.Assert.assertEquals;

import app.model.index.ParagraphIndex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopicListTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static String ids(Bitmap b) {
		StringBuilder sb = new StringBuilder();
		// next(i + 1) gives the next set bit at or after i + 1, or -1 when there is none.
		for (int i = b.first(); i != -1; i = b.next(i + 1)) {
			sb.append(i).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void readsTitlesNamesAndNumbers() throws IOException {
		TopicList khm = new TopicList(ModuleWriter.topics(dir.newFile("A.KHM"), "Andakt", new String[] {
				"1. januar", "2. januar \u0096 Nyttår" }, new int[][] { { 0 }, { 4 } }).getPath());
		// open must be called before the header and topics are read.
		khm.open(3);
		assertEquals("Andakt", khm.readHeaderLine());
		ParagraphIndex sections = new ParagraphIndex(khm);
		assertEquals("1. januar", sections.textAt(3));
		assertEquals("2. januar \u0096 Nyttår", sections.textAt(4));

		TopicList kmm = new TopicList(ModuleWriter.topics(dir.newFile("A.KMM"), "Navn",
				new String[] { "Forord", "Hovedtekst" }, new int[][] { { 0 }, { 1, 2, 300 } }).getPath());
		kmm.open(2);
		Bitmap b = new Bitmap(10);
		// The names are searched and the matching topic's ids go into b, here 1, 2 and 300, even
		// though b was sized for 10.
		kmm.search("Hovedtekst", b, true);
		assertEquals("1 2 300", ids(b));
		kmm.search("Etterord", b, true);
		// A miss leaves b empty, so search clears the earlier hits rather than adding to them.
		assertEquals(0, b.count);

		TopicList kim = new TopicList(ModuleWriter.topics(dir.newFile("A.KIM"), "Vers",
				null, ModuleWriter.byKey(Map.of(0, new int[] { 0, 1 }, 31167, new int[] { 2 }))).getPath());
		kim.open(5);
		// The byKey topics run up to the highest key, 31167, so the word count is one more than
		// that key.
		assertEquals(31168, kim.header.wordCount);
		kim.displayTopic(31167, b);
		assertEquals("2", ids(b));
		kim.displayTopic(5, b);
		// Id 5 had no entry in the map, and its lookup also clears the "2" left over from the
		// previous call.
		assertEquals(0, b.count);

		// an offset table with one offset per topic: the last topic ends with the data
		File one = ModuleWriter.topics(dir.newFile("B.KIM"), "Vers", null, new int[][] { { 0 }, { 1, 2 } });
		try (RandomAccessFile raf = new RandomAccessFile(one, "rw")) {
			raf.seek(540);
			// The file stores the int little-endian, so both the read and the write go through
			// Integer.reverseBytes.
			int end = Integer.reverseBytes(raf.readInt());
			raf.seek(540);
			// The stored end offset is moved back by 4 bytes, and the last topic must then still
			// read to the end of the data.
			raf.writeInt(Integer.reverseBytes(end - 4));
		}
		TopicList last = new TopicList(one.getPath());
		last.open(5);
		last.displayTopic(1, b);
		assertEquals("1 2", ids(b));
	}

	@Test
	public void rawBitmapBytesReadBack() {
		Bitmap b = new Bitmap(31168);
		b.set(0, true);
		b.set(31167, true);
		// The Bitmap is built again over the original byte array; both ends of the 31168-bit range
		// must survive.
		Bitmap back = new Bitmap(b.bits, b.bits.length, 31168, false, 0, 0, 31168, 0, 0);
		assertEquals("0 31167", ids(back));
	}
}
