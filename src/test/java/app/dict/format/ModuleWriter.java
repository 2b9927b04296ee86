/*
 * Builds module files in memory and writes them in one pass. write tokenizes every paragraph and
 * builds a sorted vocabulary. It then encodes the paragraph stream, the vocabulary block, the
 * masked paragraph table and one hit list per token, and last the 0x800-byte header that points at
 * those parts. topics writes the simpler topic-list layout: a header, per-topic offsets, the words
 * and the numbers.
 */
package app.dict.format;

import app.scan.ByteCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes module files byte for byte as the readers of app.dict.format read them.
 * <ul>
 * <li>{@code new ModuleWriter(title).write(file, indexStart, paragraphs...)}: a text module (.KXM)
 * or any module whose paragraph i is number indexStart + i; the public fields give the header text
 * (BOOKCLASS aliases joined by '%', USAGEFLAG, TOPICLIST, VERSIONNO) and the codings.</li>
 * <li>{@code bible(file, verses)}: a Bible (e.g. NB88.DAT) from verse id (0..31167) to text, its
 * paragraphs running from 0, or from 23211 when every verse is in the NT, to 31168.</li>
 * <li>{@code topics(file, title, names, sets)}: a topic list (.KHM .KMM .KIM .KOM .XRF .TEM,
 * format 1); topic i has the word names[i] (names may be null) and the numbers sets[i] (null =
 * none). A .KHM holds one paragraph per section title. {@code byKey(map)} turns a map from topic
 * number (verse id, paragraph) to numbers into sets.</li>
 * </ul>
 * Paragraph markup: {@code <b>..</b>} bold, {@code <i>..</i>} italic, {@code <h>..</h>}
 * highlight, '\n' a line break, {@code ^label^link^} a hyperlink (link as Hyperlink.parse reads
 * it, e.g. "^Forklaring^Hlp BareNT^"). Words are runs of letters, digits, '-' and '\''; the signs
 * of PUNCTUATION are punctuation marks; any other sign is a word of its own.
 */
public final class ModuleWriter {
	/**
	 * Ten marks; a mark's token number is its index here, and vocabulary words are numbered after
	 * them.
	 */
	public static final String PUNCTUATION = ".,;:!()\u00ab\u00bb\"";
	/**
	 * Groups: 1 a b, h or i tag, opening or closing; 2 and 3 a link's label and target; 4 a line
	 * break; 5 a word or any other single non-space sign; 6 a run of spaces. Tabs and other
	 * whitespace match nothing and vanish.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"</?([bhi])>|\\^([^^]*)\\^([^^]*)\\^|(\n)|([\\p{L}\\p{N}'-]+|\\S)|( +)");

	private static final WordIndex NUMBERS = new WordIndex(null);

	public String title, bookClass, usageFlag, topicList, version = "1";
	/** Paragraph table delta width in bytes (1, 2 or 4). */
	public int blockType = 1;
	/** Hit lists: compression 0 raw bits, 1 gap fields of hitBits bits. */
	public int compression = 1, hitBits = 8;

	public ModuleWriter(String title) {
		this.title = title;
	}

	public File bible(File file, Map<Integer, String> verses) throws IOException {
		// Starts at 23211 only when the smallest key is 23211 or more, so Map.of(23211, ...) gives
		// paragraphs 23211 to 31167; an empty map makes firstKey throw.
		int start = new TreeMap<>(verses).firstKey() >= 23211 ? 23211 : 0;
		String[] text = new String[31168 - start];
		for (int i = 0; i < text.length; i++) {
			text[i] = verses.getOrDefault(start + i, "");
		}
		return write(file, start, text);
	}

	public File write(File file, int indexStart, String... paragraphs) throws IOException {
		List<List<Object>> items = new ArrayList<>();
		TreeSet<String> words = new TreeSet<>(ModuleWriter::order);
		for (String p : paragraphs) {
			List<Object> list = new ArrayList<>();
			tokenize(p, list);
			items.add(list);
			for (Object o : list) {
				if (o instanceof Token t && !t.mark()) {
					words.add(t.text());
				}
			}
		}
		List<String> vocabulary = new ArrayList<>(words);
		// Entry 0 is the empty word, so real words are numbered from 1 and their tokens from marks
		// + 1.
		vocabulary.add(0, "");
		int marks = PUNCTUATION.length();
		List<TreeSet<Integer>> hits = new ArrayList<>();
		// One slot per token plus one more, which gets no list and only supplies the closing
		// offset in the hitmap.
		for (int i = 0; i <= marks + vocabulary.size(); i++) {
			hits.add(new TreeSet<>());
		}
		// paragraph stream, and the paragraphs that hold each token
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int[] lengths = new int[paragraphs.length];
		for (int p = 0; p < paragraphs.length; p++) {
			int before = text.size();
			for (Object o : items.get(p)) {
				if (o instanceof byte[]) {
					text.write(((byte[]) o).length);
					text.write((byte[]) o);
				} else if (o instanceof Integer) {
					number(text, (Integer) o);
				} else if (o instanceof Token t) {
					// Codes 0 to 7 are controls (0 line break, 1 to 3 the tags, 4 and 5 a link's
					// start and end), so token t is written as 8 + 2t, plus 1 when a space
					// follows: token 11 with a space becomes 31.
					int token = t.mark() ? PUNCTUATION.indexOf(t.text())
							: marks + Collections.binarySearch(vocabulary, t.text(), ModuleWriter::order);
					hits.get(token).add(indexStart + p);
					number(text, 8 + 2 * token + (t.space() ? 1 : 0));
				}
			}
			lengths[p] = text.size() - before;
		}
		// vocabulary
		ByteArrayOutputStream vocab = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		for (String w : vocabulary) {
			// Offsets take 2 bytes, one per word plus a closing one, so the word bytes must total
			// under 65536.
			le(offsets, vocab.size(), 2);
			vocab.write(w.getBytes(StandardCharsets.ISO_8859_1));
		}
		le(offsets, vocab.size(), 2);
		ByteArrayOutputStream vocabBlock = new ByteArrayOutputStream();
		le(vocabBlock, vocabulary.size(), 4);
		le(vocabBlock, marks, 4);
		le(vocabBlock, vocab.size(), 4);
		vocabBlock.write(PUNCTUATION.getBytes(StandardCharsets.ISO_8859_1));
		vocab.writeTo(vocabBlock);
		offsets.writeTo(vocabBlock);
		// paragraph table: 512-byte masked blocks whose bytes 4..511 hold the lengths
		ByteArrayOutputStream deltas = new ByteArrayOutputStream();
		for (int len : lengths) {
			// Width 1 writes a 255 for every full 255 and then the rest: 300 becomes 255, 45, and
			// 255 becomes 255, 0.
			for (; blockType == 1 && len >= 255; len -= 255) {
				deltas.write(255);
			}
			le(deltas, len, blockType);
		}
		byte[] d = deltas.toByteArray();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// Deltas are cut into 508-byte runs without regard to value boundaries, so a wide delta
		// may span two blocks.
		for (int at = 0; at < d.length; at += 508) {
			byte[] block = new byte[512];
			System.arraycopy(d, at, block, 4, Math.min(508, d.length - at));
			// Runs from the top down, so byte i is XORed with the already masked byte i + 4; plain
			// byte i comes back as masked byte i XOR masked byte i + 4, and bytes 508 to 511 stay
			// plain.
			for (int i = 507; i >= 0; i--) {
				block[i] ^= block[i + 4];
			}
			table.write(block);
		}
		// hit lists and the hitmap of their 16-bit offsets, with the 64K thresholds
		ByteArrayOutputStream lists = new ByteArrayOutputStream();
		ByteArrayOutputStream hitmap = new ByteArrayOutputStream();
		List<Integer> thresholds = new ArrayList<>();
		for (int slot = 0; slot < hits.size(); slot++) {
			// lists.size() >> 16 counts the 64K boundaries passed; the first slot whose list
			// starts past a new one is recorded, since the 16-bit offsets below wrap there.
			if (lists.size() >> 16 > thresholds.size()) {
				thresholds.add(slot);
			}
			// Written for every slot, the extra last one too, so list k spans hitmap entries k and
			// k + 1.
			le(hitmap, lists.size(), 2);
			if (slot < hits.size() - 1) {
				lists.write(hitList(hits.get(slot), indexStart));
			}
		}
		for (int i = 0; i < 32; i++) {
			le(hitmap, i < thresholds.size() ? thresholds.get(i) : 0xffff, 2);
		}
		// header
		ByteBuffer h = ByteBuffer.allocate(0x800).order(ByteOrder.LITTLE_ENDIAN);
		h.put(headerText().getBytes(StandardCharsets.ISO_8859_1));
		// Only the first 0x700 bytes, the header text and its zero padding, are ciphered; the
		// fields put at 0x700 and beyond afterwards stay plain.
		ByteCipher.decrypt(h.array(), 0x700);
		int vocabAt = 0x800, tableAt = vocabAt + vocabBlock.size(), textAt = tableAt + table.size();
		int hitmapAt = textAt + text.size(), listsAt = hitmapAt + hitmap.size();
		h.putShort(0x700, (short) 1).putShort(0x702, (short) 8).putShort(0x710, (short) blockType);
		h.putInt(0x714, tableAt).putInt(0x718, textAt).putInt(0x71c, textAt);
		h.putInt(0x724, vocabAt).putInt(0x728, tableAt).putInt(0x72c, hitmapAt).putInt(0x730, listsAt);
		h.putInt(0x734, listsAt).putInt(0x744, compression).putInt(0x748, hitBits).putInt(0x74c, indexStart);
		// The paragraph range as shorts, end exclusive: a Bible from 0 stores 0 and 31168.
		h.putShort(0x7e0, (short) indexStart).putShort(0x7e2, (short) (indexStart + paragraphs.length));
		h.putShort(0x7e4, (short) paragraphs.length);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(h.array());
			vocabBlock.writeTo(out);
			table.writeTo(out);
			text.writeTo(out);
			hitmap.writeTo(out);
			lists.writeTo(out);
		}
		return file;
	}

	private String headerText() {
		// A title line, then KEY:value lines only for fields that are not null, ended by 0x1a;
		// version defaults to "1", so VERSIONNO is written unless it is cleared.
		StringBuilder sb = new StringBuilder(title).append('\n');
		String[] keys = { "BOOKCLASS", "USAGEFLAG", "TOPICLIST", "VERSIONNO" };
		String[] values = { bookClass, usageFlag, topicList, version };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				sb.append(keys[i]).append(':').append(values[i]).append('\n');
			}
		}
		return sb.append('\u001a').toString();
	}

	/** A word or punctuation mark, and whether a space follows it. */
	private record Token(String text, boolean space) {
		boolean mark() {
			// Only single signs from PUNCTUATION are marks, so "...?" yields three marks and the
			// word "?".
			return text.length() == 1 && PUNCTUATION.contains(text);
		}
	}

	/** Items: Integer control codes, byte[] link texts and Tokens. */
	private static void tokenize(String paragraph, List<Object> items) {
		Matcher m = TOKEN.matcher(paragraph);
		while (m.find()) {
			if (m.group(1) != null) {
				// Opening and closing tags give the same code: b 1, h 2, i 3.
				items.add("bhi".indexOf(m.group(1)) + 1);
			} else if (m.group(2) != null) {
				items.add(4);
				items.add(m.group(3).getBytes(StandardCharsets.ISO_8859_1));
				// The label is tokenized in place between codes 4 and 5, so its words get hits
				// like any other.
				tokenize(m.group(2), items);
				items.add(5);
			} else if (m.group(4) != null) {
				items.add(0);
			} else if (m.group(5) != null) {
				items.add(new Token(m.group(5), false));
			} else {
				// A run of spaces sets the space flag on the latest token, looking back past
				// control codes and link targets; spaces before any token are dropped.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i) instanceof Token t) {
						items.set(i, new Token(t.text(), true));
						break;
					}
				}
			}
		}
	}

	/** Vocabulary order: numbers by value, other words by their normalised bytes. */
	private static int order(String a, String b) {
		int na = NUMBERS.parseCount(a), nb = NUMBERS.parseCount(b);
		if (na != 0 && nb != 0 && na != nb) {
			return na - nb;
		}
		// Falling back to plain compareTo keeps words that normalise alike distinct, for the
		// TreeSet and binarySearch alike.
		int c = ByteCipher.normalizeString(a, 0, true).compareTo(ByteCipher.normalizeString(b, 0, true));
		return c != 0 ? c : a.compareTo(b);
	}

	private byte[] hitList(TreeSet<Integer> paragraphs, int base) {
		Bitmap bits = new Bitmap();
		if (compression == 0) {
			paragraphs.forEach(p -> bits.set(p - base, true));
			// Raw form: bit p - base is set for each paragraph, cut after the byte holding the
			// last one; an empty set gives no bytes.
			return paragraphs.isEmpty() ? new byte[0] : Arrays.copyOf(bits.bits, (paragraphs.last() - base) / 8 + 1);
		}
		// Gaps count from base - 1, so paragraph base itself is gap 1.
		int max = (1 << hitBits) - 1, at = 0, last = base - 1;
		for (int p : paragraphs) {
			int gap = p - last;
			// A field equal to max means a skip of max - 1 with more to follow: with 8 bits, a gap
			// of 600 is written 255, 255, 92.
			for (; gap >= max; gap -= max - 1, at += hitBits) {
				field(bits, at, max);
			}
			field(bits, at, gap);
			at += hitBits;
			last = p;
		}
		return Arrays.copyOf(bits.bits, (at + 7) / 8);
	}

	private void field(Bitmap bits, int at, int value) {
		for (int b = 0; b < hitBits; b++) {
			bits.set(at + b, (value >> b & 1) != 0);
		}
	}

	private static void number(ByteArrayOutputStream out, int v) {
		// Seven bits per byte, low group first, high bit set on all but the last: 300 becomes
		// 0xac, 0x02.
		for (; v >= 0x80; v >>>= 7) {
			out.write(v & 0x7f | 0x80);
		}
		out.write(v);
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(v >> 8 * i);
		}
	}

	public static int[][] byKey(Map<Integer, int[]> sets) {
		// Dense by key up to the largest one, with absent keys null; an empty map makes lastKey
		// throw.
		int[][] dense = new int[new TreeMap<>(sets).lastKey() + 1][];
		sets.forEach((k, v) -> dense[k] = v);
		return dense;
	}

	public static File topics(File file, String title, String[] names, int[][] sets) throws IOException {
		int n = sets.length;
		ByteArrayOutputStream index = new ByteArrayOutputStream(), words = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		// Both offset tables get n + 1 entries, so topic i spans entries i and i + 1; a null name
		// list leaves every word empty.
		for (int i = 0; i <= n; i++) {
			le(index, words.size(), 4);
			le(offsets, data.size(), 4);
			if (i < n && names != null) {
				words.write(encode(names[i].getBytes(StandardCharsets.ISO_8859_1)));
			}
			for (int v : i < n && sets[i] != null ? sets[i] : new int[0]) {
				// Numbers take two bytes, high byte first, so they must be under 65536; verse ids
				// up to 31167 fit.
				data.write(v >> 8);
				data.write(v);
			}
		}
		byte[] head = Arrays.copyOf((title + "\n").getBytes(StandardCharsets.ISO_8859_1), 512);
		ByteBuffer h = ByteBuffer.allocate(552).order(ByteOrder.LITTLE_ENDIAN).put(encode(head));
		int at = 552;
		// After the 512-byte ciphered title come 768, n, then the start and end of index, words,
		// offsets and data, which fills 552 bytes.
		h.putInt(768).putInt(n);
		for (ByteArrayOutputStream part : Arrays.asList(index, words, offsets, data)) {
			h.putInt(at).putInt(at += part.size());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(h.array());
			for (ByteArrayOutputStream part : Arrays.asList(index, words, offsets, data)) {
				part.writeTo(out);
			}
		}
		return file;
	}

	private static byte[] encode(byte[] plain) {
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) ByteCipher.encodeTable[plain[i] & 0xff];
		}
		return plain;
	}
}
