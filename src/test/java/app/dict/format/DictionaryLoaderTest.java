/*
 * Opens modules written by ModuleWriter through PoolManager and checks the header fields read
 * back, the pool's sharing by reference count, the rejection of damaged files and the three widths
 * of the paragraph table.
 */
package app.dict.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.module.index.ModuleRecord;
import app.pool.PoolManager;
import app.scan.ByteCipher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryLoaderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static ModuleRecord record(File file) {
		ModuleRecord r = new ModuleRecord();
		r.file = file;
		return r;
	}

	@Test
	public void opensBibleAndTextThroughThePool() throws IOException {
		ModuleRecord bible = record(new ModuleWriter("Norsk Bibel 88").bible(dir.newFile("NB88.DAT"),
				Map.of(0, "I begynnelsen skapte Gud himmelen og jorden.", 31167, "Amen.")));
		ModuleWriter w = new ModuleWriter("Andaktsbok for hver dag");
		w.bookClass = "Andaktsbok%Datotekst";
		w.usageFlag = "Datetext";
		w.topicList = "ANDAKT.KHM";
		w.version = "3";
		ModuleRecord text = record(w.write(dir.newFile("ANDAKT.KXM"), 0, "Første", "Andre", "Tredje"));

		DictionaryLoader b = PoolManager.openReader(bible);
		// Opening the same record again returns the pooled instance and raises refCount; each
		// release lowers it, and once both are released a new open builds a new loader.
		assertSame(b, PoolManager.openReader(bible));
		assertEquals(2, b.refCount);
		assertEquals("Norsk Bibel 88", b.info.title);
		assertEquals(0, b.info.header.indexStart);
		assertEquals(31168, b.info.header.indexEnd);
		DictionaryLoader t = PoolManager.openReader(text);
		assertEquals("Andaktsbok for hver dag", t.info.title);
		// The loader upper-cases BOOKCLASS and USAGEFLAG but keeps the other values as written.
		assertEquals("ANDAKTSBOK%DATOTEKST", t.info.bookClass);
		assertEquals("DATETEXT", t.info.usageFlag);
		assertEquals("ANDAKT.KHM", t.info.topicList);
		assertEquals("3", t.info.version);
		// A text module has paragraphs but no verses: three paragraphs, verseCount 0.
		assertEquals(0, t.info.stats.verseCount);
		assertEquals(3, t.info.stats.paragraphCount);

		PoolManager.release(b);
		assertEquals(1, b.refCount);
		PoolManager.release(b);
		PoolManager.release(t);
		DictionaryLoader again = PoolManager.openReader(bible);
		assertNotSame(b, again);
		PoolManager.release(again);
	}

	@Test
	public void corruptHeaderRaisesCodecException() throws IOException {
		for (int damage = 0; damage < 2; damage++) {
			File f = new ModuleWriter("Bok").write(dir.newFile(), 0, "Tekst");
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				if (damage == 0) {
					// a text block without its 0x1a end mark
					byte[] block = new byte[0x700];
					Arrays.fill(block, (byte) 'x');
					// Ciphered the way ModuleWriter ciphers its header text, filling the whole
					// 0x700-byte area.
					ByteCipher.decrypt(block, block.length);
					raf.write(block);
				} else {
					// ModuleWriter stores the short 1 at 0x700; its low byte becomes 2.
					raf.seek(0x700);
					raf.write(2);
				}
			}
			try {
				PoolManager.openReader(record(f));
				fail();
			} catch (CodecException expected) {
			}
		}
	}

	@Test
	public void paragraphTableInEachDeltaWidth() throws IOException {
		for (int type : new int[] { 1, 2, 4 }) {
			ModuleWriter w = new ModuleWriter("Bok");
			w.blockType = type;
			// 4-byte deltas past 65535 and 1-byte deltas past 254
			String big = "ord ".repeat(type == 2 ? 300 : 66000);
			DictionaryLoader d = PoolManager.openReader(record(w.write(dir.newFile(), 5, big, "siste ord.")));
			Cursor c = d.createView();
			// Paragraph 6 follows the big one, so it only reads right if the long delta was
			// decoded in full.
			c.seek(6);
			assertEquals("siste ord.", c.getText());
			c.seek(5);
			assertEquals(big, c.getText());
			PoolManager.release(d);
		}
	}
}
