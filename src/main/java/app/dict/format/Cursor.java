/*
 * Turns a paragraph into an array of reusable cell objects, a list of word tokens and a list of
 * parsed links. seek reads the paragraph's bytes through the ChunkReader's lookup table and
 * stream, while appendText builds cells from plain strings. cells, entries and targets are shared
 * state that clear empties and that seek and appendText add to, so callers read getCells,
 * readEntries or getText after filling. Cell objects are kept across paragraphs and reset when
 * reused.
 */
package app.dict.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one paragraph at a time into cells (TextBuffer2) and tokens (WordEntry). A paragraph's
 * bytes, found through the ChunkReader, are numbers of 7 bits a byte, low group first, the high bit
 * set on all but the last byte of a number:
 * <ul>
 * <li>8 and up: token (n - 8) / 2, followed by a space when n is odd. Tokens below the
 * vocabulary's charCount are punctuation marks, the others are words (token - charCount);</li>
 * <li>0: line break; 1, 2 and 3: bold, highlight and italic on or off;</li>
 * <li>4: a link starts; a length byte and the link text (ISO-8859-1, as Hyperlink.parse reads it)
 * follow, and the cells up to the next 5 are its label.</li>
 * </ul>
 * Cell states: 0x01 space after, 0x04 line break, 0x20 italic, 0x40 highlight, 0x80 bold; wordNumber is
 * the word number (0x3fffffff for other cells) and type marks the link cells.
 */
public class Cursor {
	/**
	 * A word plus the spaces after it; any trailing space marks the cell as spaced.
	 */
	private static final Pattern WORD = Pattern.compile("(\\S+)( *)");

	public DictionaryInfo info;
	public ChunkReader index;
	public WordIndex vocabulary;

	/** One Hyperlink per link of the paragraph, in cell order. */
	public List targets = new ArrayList();
	public boolean excludeUnwritableLines;
	/** getText gives plain text, or with false, text with <b>, <i> and <h> tags around words. */
	public boolean formatted = true;

	/**
	 * Grows by doubling; slots past cellCount hold stale cells kept for reuse.
	 */
	public TextBuffer2[] cells = new TextBuffer2[32];
	public int cellCount;
	public List entries = new ArrayList();

	public Cursor(DictionaryInfo info, ChunkReader index, WordIndex vocabulary) {
		this.info = info;
		this.index = index;
		this.vocabulary = vocabulary;
	}

	public void clear() {
		cellCount = 0;
		entries.clear();
		targets.clear();
	}

	/**
	 * Reads a paragraph; one outside [indexStart, indexEnd) gives no cells.
	 */
	public void seek(int paragraph) throws IOException {
		clear();
		// k is the paragraph's row in the lookup table, whose bytes run from lookupTable[k] to
		// lookupTable[k + 1].
		int k = paragraph - info.header.indexStart;
		if (k < 0 || k >= info.header.indexCount) {
			return;
		}
		byte[] buf = new byte[index.lookupTable[k + 1] - index.lookupTable[k]];
		index.stream.seek(index.lookupTable[k]);
		index.stream.readBytes(buf);
		int state = 0;
		int link = 0;
		String target = null;
		for (int pos = 0; pos < buf.length;) {
			int v = 0;
			// E.g. bytes 0x85, 0x01 give 5 + (1 << 7) = 133: token (133 - 8) / 2 = 62, followed by
			// a space.
			for (int shift = 0;; shift += 7) {
				int b = buf[pos++];
				v |= (b & 0x7f) << shift;
				// Java bytes are signed, so b >= 0 means the high bit is clear, which marks the
				// last byte.
				if (b >= 0) {
					break;
				}
			}
			if (v >= 8) {
				int n = (v - 8) >> 1;
				int w = n - vocabulary.header.charCount;
				// Punctuation comes from charBuffer by token number, words from chars sliced
				// between consecutive offsets.
				String s = w < 0 ? String.valueOf(vocabulary.charBuffer[n])
						: new String(vocabulary.chars, vocabulary.offsets[w], vocabulary.offsets[w + 1] - vocabulary.offsets[w]);
				w = w < 0 ? 0x3fffffff : w;
				entries.add(new WordEntry(w, s));
				// The low bit of v becomes state bit 0x01 and joins the current style bits.
				addCell(s, w, state | (v & 1));
			} else if (v == 0) {
				addCell("", 0x3fffffff, 0x04);
			} else if (v < 4) {
				// 0x100 >> v maps 1 to 0x80, 2 to 0x40 and 3 to 0x20; XOR turns the style on or
				// off.
				state ^= 0x100 >> v;
			} else if (v == 4) {
				int len = buf[pos++] & 0xff;
				target = new String(buf, pos, len, "iso-8859-1");
				pos += len;
				// The label starts at the next cell to be added.
				link = cellCount;
			} else {
				// Any code from 5 to 7 closes the current link.
				addLink(link, target);
			}
		}
	}

	/**
	 * Appends cells for plain words, where ^label^link^ makes a link, and then a line break.
	 */
	public void appendText(String text, boolean bold, boolean italic) {
		String[] parts = text.split("\\^", -1);
		int link = 0;
		for (int i = 0; i < parts.length; i++) {
			// Split parts cycle text, label, target, so indexes 2, 5, ... are targets; e.g. "see
			// ^here^X#1^ now" gives cells see, here, now with here linked.
			if (i % 3 == 2) {
				addLink(link, parts[i]);
				continue;
			}
			link = cellCount;
			Matcher m = WORD.matcher(parts[i]);
			while (m.find()) {
				// Cells here never carry a word number; bold and italic come from the arguments
				// for the whole text.
				addCell(m.group(1), 0x3fffffff, (m.group(2).length() > 0 ? 1 : 0) | (bold ? 0x80 : 0) | (italic ? 0x20 : 0));
			}
		}
		addCell("", 0x3fffffff, 0x04);
	}

	private void addCell(String s, int wordNumber, int state) {
		if (cellCount == cells.length) {
			// Doubling keeps the older cell objects for reuse below.
			cells = Arrays.copyOf(cells, cellCount * 2);
		}
		if (cells[cellCount] == null) {
			cells[cellCount] = new TextBuffer2();
		}
		TextBuffer2 cell = cells[cellCount++];
		cell.reset();
		cell.setText(s);
		cell.wordNumber = wordNumber;
		cell.state = state;
	}

	private void addLink(int first, String target) {
		Hyperlink link = new Hyperlink();
		link.parse(target);
		targets.add(link);
		// A one-cell label gets type 4; a longer one gets 1 on its first cell and 3 on its last.
		cells[first].type = first == cellCount - 1 ? 4 : 1;
		if (first < cellCount - 1) {
			cells[cellCount - 1].type = 3;
		}
	}

	public TextBuffer2[] getCells(TextBuffer2[] reuse) {
		// Returns the internal array and ignores reuse; only the first getCellCount entries belong
		// to the paragraph.
		return cells;
	}

	public int getCellCount() {
		return cellCount;
	}

	/**
	 * The paragraph's tokens, in reuse when it is large enough, else in a new array.
	 */
	public WordEntry[] readEntries(WordEntry[] reuse) {
		return (WordEntry[]) entries.toArray(reuse == null ? new WordEntry[0] : reuse);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * The paragraph's text, a line break as '\n'.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cellCount; i++) {
			TextBuffer2 cell = cells[i];
			// Tags open in b, h, i order and close in reverse, e.g. <b><i>word</i></b>.
			String tags = formatted ? "" : (cell.isBold() ? "b" : "") + ((cell.state & 0x40) != 0 ? "h" : "")
					+ ((cell.state & 0x20) != 0 ? "i" : "");
			for (int t = 0; t < tags.length(); t++) {
				sb.append('<').append(tags.charAt(t)).append('>');
			}
			sb.append(cell.chars, 0, cell.length);
			for (int t = tags.length() - 1; t >= 0; t--) {
				sb.append("</").append(tags.charAt(t)).append('>');
			}
			if (cell.isSpaced()) {
				sb.append(' ');
			}
			if (cell.isLineBreak()) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
