/*
 * Keeps a selected verse both as one verse id and as book, chapter and verse, converting between
 * them with per-chapter verse counts parsed once from VERSES in the static block. bookStarts holds
 * running verse totals, so selectVerse finds the book by scanning them and the chapter by
 * subtracting chapter sizes, while select sums the same tables the other way and then goes through
 * selectVerse. The name arrays are shared static state; findBook, format and the name getters need
 * them filled first.
 */
package app.dict.format;

/**
 * A Bible verse position: a verse id (0..31167; the New Testament starts at 23211) and the same
 * verse as book, chapter and verse, all zero-based, with the book names and formatted references.
 * The versification is the King James one with the psalm titles counted as verses.
 */
public class TextBuffer {

	/** Long, middle and short book names, filled from resources by AssetLoader.loadBookNames. */
	public static final String[] bookNamesL = new String[66];
	public static final String[] bookNamesM = new String[66];
	public static final String[] bookNamesS = new String[66];

	/** First book of each testament. */
	public static final int[] testamentStarts = { 0, 39 };

	/**
	 * Chapters per book, set by the static block.
	 */
	public static final int[] chapterCounts = new int[66];

	/** Verses per chapter of each book. */
	private static final String[] VERSES = {
		"31 25 24 26 32 22 24 22 29 32 32 20 18 24 21 16 27 33 38 18 34 24 20 67 34 35 46 22 35 43 55 32 20 31 29 43 36 30 23 23 57 38 34 34 28 34 31 22 33 26", // Gen
		"22 25 22 31 23 30 25 32 35 29 10 51 22 31 27 36 16 27 25 26 36 31 33 18 40 37 21 43 46 38 18 35 23 35 35 38 29 31 43 38", // Exod
		"17 16 17 35 19 30 38 36 24 20 47 8 59 57 33 34 16 30 37 27 24 33 44 23 55 46 34", // Lev
		"54 34 51 49 31 27 89 26 23 36 35 16 33 45 41 50 13 32 22 29 35 41 30 25 18 65 23 31 40 16 54 42 56 29 34 13", // Num
		"46 37 29 49 33 25 26 20 29 22 32 32 18 29 23 22 20 22 21 20 23 30 25 22 19 19 26 68 29 20 30 52 29 12", // Deut
		"18 24 17 24 15 27 26 35 27 43 23 24 33 15 63 10 18 28 51 9 45 34 16 33", // Josh
		"36 23 31 24 31 40 25 35 57 18 40 15 25 20 20 31 13 31 30 48 25", // Judg
		"22 23 18 22", // Ruth
		"28 36 21 22 12 21 17 22 27 27 15 25 23 52 35 23 58 30 24 42 15 23 29 22 44 25 12 25 11 31 13", // 1Sam
		"27 32 39 12 25 23 29 18 13 19 27 31 39 33 37 23 29 33 43 26 22 51 39 25", // 2Sam
		"53 46 28 34 18 38 51 66 28 29 43 33 34 31 34 34 24 46 21 43 29 53", // 1Kgs
		"18 25 27 44 27 33 20 29 37 36 21 21 25 29 38 20 41 37 37 21 26 20 37 20 30", // 2Kgs
		"54 55 24 43 26 81 40 40 44 14 47 40 14 17 29 43 27 17 19 8 30 19 32 31 31 32 34 21 30", // 1Chr
		"17 18 17 22 14 42 22 18 31 19 23 16 22 15 19 14 19 34 11 37 20 12 21 27 28 23 9 27 36 27 21 33 25 33 27 23", // 2Chr
		"11 70 13 24 17 22 28 36 15 44", // Ezra
		"11 20 32 23 19 19 73 18 38 39 36 47 31", // Neh
		"22 23 15 17 14 14 10 17 32 3", // Esth
		"22 13 26 21 27 30 21 22 35 22 20 25 28 22 35 22 16 21 29 29 34 30 17 25 6 14 23 28 25 31 40 22 33 37 16 33 24 41 30 24 34 17", // Job
		"6 12 9 9 13 11 18 10 21 18 7 9 6 7 5 11 15 51 15 10 14 32 6 10 22 12 14 9 11 13 25 11 22 23 28 13 40 23 14 18 14 12 5 27 18 12 10 15 21 23 21 11 7 9 24 14 12 12 18 14 9 13 12 11 14 20 8 36 37 6 24 20 28 23 11 13 21 72 13 20 17 8 19 13 14 17 7 19 53 17 16 16 5 23 11 13 12 9 9 5 8 29 22 35 45 48 43 14 31 7 10 10 9 8 18 19 2 29 176 7 8 9 4 8 5 6 5 6 8 8 3 18 3 3 21 26 9 8 24 14 10 8 12 15 21 10 20 14 9 6", // Ps
		"33 22 35 27 23 35 27 36 18 32 31 28 25 35 33 33 28 24 29 30 31 29 35 34 28 28 27 28 27 33 31", // Prov
		"18 26 22 16 20 12 29 17 18 20 10 14", // Eccl
		"17 17 11 16 16 13 13 14", // Song
		"31 22 26 6 30 13 25 22 21 34 16 6 22 32 9 14 14 7 25 6 17 25 18 23 12 21 13 29 24 33 9 20 24 17 10 22 38 22 8 31 29 25 28 28 25 13 15 22 26 11 23 15 12 17 13 12 21 14 21 22 11 12 19 12 25 24", // Isa
		"19 37 25 31 31 30 34 22 26 25 23 17 27 22 21 21 27 23 15 18 14 30 40 10 38 24 22 17 32 24 40 44 26 22 19 32 21 28 18 16 18 22 13 30 5 28 7 47 39 46 64 34", // Jer
		"22 22 66 22 22", // Lam
		"28 10 27 17 17 14 27 18 11 22 25 28 23 23 8 63 24 32 14 49 32 31 49 27 17 21 36 26 21 26 18 32 33 31 15 38 28 23 29 49 26 20 27 31 25 24 23 35", // Ezek
		"21 49 30 37 31 28 28 27 27 21 45 13", // Dan
		"11 23 5 19 15 11 16 14 17 15 12 14 16 9", // Hos
		"20 32 21", // Joel
		"15 16 15 13 27 14 17 14 15", // Amos
		"21", // Obad
		"17 10 10 11", // Jonah
		"16 13 12 13 15 16 20", // Mic
		"15 13 19", // Nah
		"17 20 19", // Hab
		"18 15 20", // Zeph
		"15 23", // Hag
		"21 13 10 14 11 15 14 23 17 12 17 14 9 21", // Zech
		"14 17 18 6", // Mal
		"25 23 17 25 48 34 29 34 38 42 30 50 58 36 39 28 27 35 30 34 46 46 39 51 46 75 66 20", // Matt
		"45 28 35 41 43 56 37 38 50 52 33 44 37 72 47 20", // Mark
		"80 52 38 44 39 49 50 56 62 42 54 59 35 35 32 31 37 43 48 47 38 71 56 53", // Luke
		"51 25 36 54 47 71 53 59 41 42 57 50 38 31 27 33 26 40 42 31 25", // John
		"26 47 26 37 42 15 60 40 43 48 30 25 52 28 41 40 34 28 41 38 40 30 35 27 27 32 44 31", // Acts
		"32 29 31 25 21 23 25 39 33 21 36 21 14 23 33 27", // Rom
		"31 16 23 21 13 20 40 13 27 33 34 31 13 40 58 24", // 1Cor
		"24 17 18 18 21 18 16 24 15 18 33 21 14", // 2Cor
		"24 21 29 31 26 18", // Gal
		"23 22 21 32 33 24", // Eph
		"30 30 21 23", // Phil
		"29 23 25 18", // Col
		"10 20 13 18 28", // 1Thess
		"12 17 18", // 2Thess
		"20 15 16 16 25 21", // 1Tim
		"18 26 17 22", // 2Tim
		"16 15 15", // Titus
		"25", // Phlm
		"14 18 19 16 14 20 28 13 28 39 40 29 25", // Heb
		"27 26 18 17 20", // Jas
		"25 25 22 19 14", // 1Pet
		"21 22 18", // 2Pet
		"10 29 24 21 21", // 1John
		"13", // 2John
		"14", // 3John
		"25", // Jude
		"20 29 22 11 14 17 17 13 21 11 19 17 18 20 8 21 18 24 21 15 27 21", // Rev
	};

	/**
	 * verseCounts[b][c] is the number of verses in chapter c of book b.
	 */
	private static final int[][] verseCounts = new int[66][];

	/** Verse id of the first verse of each book, and the verse count at [66]. */
	private static final int[] bookStarts = new int[67];

	static {
		for (int b = 0; b < 66; b++) {
			// Counts are separated by single spaces; an empty token would make parseInt throw and
			// fail class loading.
			String[] counts = VERSES[b].split(" ");
			chapterCounts[b] = counts.length;
			verseCounts[b] = new int[counts.length];
			bookStarts[b + 1] = bookStarts[b];
			// The compound assignment both stores the chapter's count and adds it to the book's
			// running total in bookStarts[b + 1].
			for (int c = 0; c < counts.length; c++)
				bookStarts[b + 1] += verseCounts[b][c] = Integer.parseInt(counts[c]);
		}
	}

	/** The selected verse: book (-1 until one is selected), chapter and verse, zero-based. */
	public int book = -1;
	public int chapter;
	public int verse;
	/** Verse id of the selected verse. */
	public int position;

	/** Selects a verse by id; false, and nothing changes, for an id out of range. */
	public boolean selectVerse(int id) {
		if (id < 0 || id >= bookStarts[66])
			return false;
		int b = 0;
		// Linear scan that stops at the first book whose next start lies beyond id, e.g. id 40
		// stays in book 0.
		while (bookStarts[b + 1] <= id)
			b++;
		int c = 0;
		int v = id - bookStarts[b];
		// Subtracts chapter sizes until the remainder fits, e.g. id 40: 40 - 31 = 9 leaves chapter
		// 1, verse 9, shown as 2:10.
		while (v >= verseCounts[b][c])
			v -= verseCounts[b][c++];
		book = b;
		chapter = c;
		verse = v;
		position = id;
		return true;
	}

	/**
	 * Selects a verse by zero-based book, chapter and verse; false, and nothing changes, if there
	 * is no such verse.
	 */
	public boolean select(int b, int c, int v) {
		// Bounds are checked before any table is indexed, so bad input returns false instead of
		// throwing.
		if (b < 0 || b >= 66 || c < 0 || c >= chapterCounts[b] || v < 0 || v >= verseCounts[b][c])
			return false;
		// The id is the book's start plus the verses of earlier chapters, e.g. (0, 1, 9) gives 0 +
		// 9 + 31 = 40.
		int id = bookStarts[b] + v;
		for (int i = 0; i < c; i++)
			id += verseCounts[b][i];
		return selectVerse(id);
	}

	/** Number of verses in a chapter (zero-based book and chapter). */
	public int getVerseCount(int b, int c) {
		// No range check, so invalid indices throw ArrayIndexOutOfBoundsException.
		return verseCounts[b][c];
	}

	/** Long name of a book, as the book lists show it. */
	public String getBookName(int b) {
		// null until the names are loaded.
		return bookNamesL[b];
	}

	/** Middle name of a book, as labels and references show it. */
	public String getBookLabel(int b) {
		return bookNamesM[b];
	}

	/**
	 * Finds the book whose long, middle or short name stands in text at pos[0], the longest name
	 * if several do, and moves pos[0] past it. Returns the book, or -1 if no name stands there.
	 */
	public int findBook(String text, boolean caseSensitive, int[] pos) {
		// A miss leaves found at -1 and length at 0, so pos[0] does not move.
		int found = -1;
		int length = 0;
		for (String[] names : new String[][] { bookNamesL, bookNamesM, bookNamesS }) {
			for (int b = 0; b < 66; b++) {
				String name = names[b];
				// Strict greater-than keeps the first match among equal lengths, long names before
				// middle before short; regionMatches gives false, not an exception, when the name
				// would run past the end of text.
				if (name.length() > length && text.regionMatches(!caseSensitive, pos[0], name, 0, name.length())) {
					found = b;
					length = name.length();
				}
			}
		}
		pos[0] += length;
		return found;
	}

	/**
	 * Formats the selected verse. Flags: 256, the verse number alone ("16"); otherwise chapter and
	 * verse ("3:16"), 1 leaving out the verse ("3"), after the book's short name ("Joh 3:16"), or
	 * with 32 its middle name ("Johannes 3:16"), or with 512 no name (the end of a range).
	 * In use: 64 "Joh 3:16", 96 "Johannes 3:16", 97 "Johannes 3", 608 "3:16", 256 "16".
	 */
	public String format(int flags) {
		// Fields are zero-based, so 1 is added for display; flag 256 overrides all others.
		if ((flags & 256) != 0)
			return String.valueOf(verse + 1);
		String s = (flags & 1) != 0 ? String.valueOf(chapter + 1) : (chapter + 1) + ":" + (verse + 1);
		// Returning before the name is read means book may still be -1 here.
		if ((flags & 512) != 0)
			return s;
		// 32 picks the middle names, else the short ones; book must lie in 0..65 here.
		return ((flags & 32) != 0 ? bookNamesM : bookNamesS)[book] + " " + s;
	}
}
