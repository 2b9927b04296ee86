/*
 * Checks how TextBuffer converts between absolute verse ids and zero-based book, chapter and verse
 * numbers, how it finds books by name, and how it formats references. A @Before method first fills
 * TextBuffer's static book-name arrays from the app's string resources. The other tests depend on
 * that, because findBook and format read those shared arrays.
 */
package app.dict.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextBufferTest {

	/** Fills the book names from the shipped resources, as AssetLoader.loadBookNames does. */
	@Before
	public void loadBookNames() {
		// Robolectric supplies the application's real resources, so the 66 names per list come
		// from the shipped strings.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int[] ids = { R.string.booknamesl, R.string.booknamesm, R.string.booknamess };
		String[][] arrays = { TextBuffer.bookNamesL, TextBuffer.bookNamesM, TextBuffer.bookNamesS };
		for (int i = 0; i < 3; i++) {
			String[] names = res.getString(ids[i]).split(";");
			assertEquals(66, names.length);
			// Copies into the existing static arrays instead of replacing them, so any other
			// holder of those array references also sees the names.
			System.arraycopy(names, 0, arrays[i], 0, 66);
		}
	}

	@Test
	public void verseIdsRoundTripAtTestamentBounds() {
		// id, book, chapter, verse: first and last verse of each testament
		int[][] cases = { { 0, 0, 0, 0 }, { 23210, 38, 3, 5 }, { 23211, 39, 0, 0 }, { 31167, 65, 21, 20 } };
		for (int[] c : cases) {
			TextBuffer t = new TextBuffer();
			t.selectVerse(c[0]);
			// selectVerse fills position, book, chapter and verse together, and select performs
			// the reverse mapping onto position.
			assertArrayEquals(c, new int[] { t.position, t.book, t.chapter, t.verse });
			TextBuffer back = new TextBuffer();
			back.select(c[1], c[2], c[3]);
			assertEquals(c[0], back.position);
		}
		assertEquals(39, TextBuffer.testamentStarts[1]);
		TextBuffer t = new TextBuffer();
		// 31168 is one past the last id, so the lookup fails.
		assertFalse(t.selectVerse(31168));
		assertFalse(t.select(-1, 0, 0)); // a link to an unknown book
		assertFalse(t.select(42, 2, 36)); // John 3 has 36 verses
		// A failed select leaves book at -1 rather than at a partly set value.
		assertEquals(-1, t.book);
	}

	@Test
	public void findsBooksByNameAndThreeLetters() {
		TextBuffer t = new TextBuffer();
		assertEquals(42, t.findBook("Johannes", false, new int[1]));
		assertEquals(42, t.findBook("joh", false, new int[1]));
		// With the flag true, the three-letter form "joh" is not accepted, although the full name
		// is.
		assertEquals(-1, t.findBook("joh", true, new int[1]));
		// a link's book is found at its start, the longest name winning
		int[] pos = new int[1];
		assertEquals(56, t.findBook("Filemon 1 4", false, pos));
		// pos receives where the book name ends in the input: "Filemon" is 7 characters long.
		assertEquals(7, pos[0]);
		assertEquals(-1, t.findBook("Xyz", false, new int[1]));
		assertEquals(-1, t.findBook("23211", false, new int[1])); // a verse-number link
	}

	@Test
	public void formatsTheReferencesCallersShow() {
		// select(42, 2, 15) is zero-based, so it is shown as chapter 3, verse 16.
		TextBuffer t = new TextBuffer();
		t.select(42, 2, 15);
		assertEquals("Joh 3:16", t.format(64)); // toolbar header, history row
		assertEquals("Johannes 3:16", t.format(96)); // copied text, bookmark, widget
		assertEquals("Johannes 3", t.format(97)); // lookup tab once a chapter is chosen
		assertEquals("3:16", t.format(608)); // end of a range in another chapter
		assertEquals("16", t.format(256)); // verse label in the page
	}
}
