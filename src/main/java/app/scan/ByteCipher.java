/*
 * Static, stateless helpers: two lookup tables built once in the static block, an in-place XOR
 * cipher, an in-place table decode, and character folding that the three normalisation methods
 * share. Folding lower-cases a character, then swaps any letter found in ACCENTED for the letter
 * at the same index in PLAIN, so the two strings must stay the same length and aligned.
 */
package app.scan;

/**
 * Codec of the module files: the cipher of a text module's header block, the byte tables of
 * topic-list words, and the normalisation that orders a vocabulary and decides which forms are
 * one word (case and accents folded).
 */
public final class ByteCipher {

	/** Stored byte to plain byte for topic-list words and header lines. */
	public static final int[] decodeTable = new int[256];
	/** Plain byte to stored byte; the inverse of decodeTable. */
	public static final int[] encodeTable = new int[256];

	private static final String ACCENTED = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb"
			+ "\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff";
	private static final String PLAIN = "aaaaaceeeeiiiinooooouuuuyy";

	static {
		for (int i = 0; i < 256; i++) {
			decodeTable[i] = (i * 5 + 3) & 0xff;
			// The inverse is filled in the same loop and is complete because multiplying by an odd
			// number modulo 256 never repeats a value.
			encodeTable[decodeTable[i]] = i;
		}
	}

	/**
	 * Deciphers the header block in place: each byte is XORed with a key byte that depends on its
	 * position, so the same call also enciphers.
	 */
	public static void decrypt(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			// The key is cast to byte, so it wraps modulo 256 however long the buffer is.
			buf[i] ^= (byte) (i * 7 + 0x5c);
		}
	}

	/**
	 * Decodes stored bytes in place through decodeTable.
	 */
	public static void decode(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			// & 0xff turns the signed byte into an index 0..255.
			buf[i] = (byte) decodeTable[buf[i] & 0xff];
		}
	}

	/**
	 * With fold set, a character is lower-cased and loses its accent (æ, ø and å stay letters of
	 * their own); without it the character is kept. Wildcards and digits pass unchanged.
	 */
	public static char fold(char c, boolean fold) {
		if (!fold) {
			return c;
		}
		// Lower-casing first lets upper-case accented letters such as U+00C9 reach the table.
		c = Character.toLowerCase(c);
		int i = ACCENTED.indexOf(c);
		// Characters not in ACCENTED come back lower-cased only.
		return i < 0 ? c : PLAIN.charAt(i);
	}

	/**
	 * The mode argument of these methods (header flags or encoding mode at the callers) does not
	 * change the folding.
	 */
	public static String normalizeString(String s, int mode, boolean fold) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = fold(chars[i], fold);
		}
		return new String(chars);
	}

	/**
	 * Writes the normalised ISO-8859-1 bytes of src to dst and returns their number (= len).
	 */
	public static int normalizeBytes(byte[] dst, byte[] src, int len, int mode, boolean fold) {
		for (int i = 0; i < len; i++) {
			// Each byte is read as an ISO-8859-1 code point 0..255, and the cast back keeps its
			// low 8 bits.
			dst[i] = (byte) fold((char) (src[i] & 0xff), fold);
		}
		return len;
	}

	/**
	 * Normalises a zero-terminated buffer in place.
	 */
	public static void normalizeInPlace(byte[] buf) {
		// Stops at the first zero byte or at the array end, and always folds.
		for (int i = 0; i < buf.length && buf[i] != 0; i++) {
			buf[i] = (byte) fold((char) (buf[i] & 0xff), true);
		}
	}
}
