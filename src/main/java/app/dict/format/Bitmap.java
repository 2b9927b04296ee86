/*
 * Keeps a growable byte array of bits and a running count of set bits, and every change goes
 * through set, which keeps count exact. Queries such as next, countBits and rankOf walk the array
 * upward, skipping zero bytes, while or, and, invert and shift are built from set and next. decode
 * first resizes or clears and then refills the bitmap from a module buffer.
 */
package app.dict.format;

import java.util.Arrays;

/**
 * Bit set over paragraphs, verses or word numbers. bits holds bit i in bit (i % 8) of byte i / 8,
 * with at least capacity / 8 + 2 bytes; count is the number of set bits. decode reads the codings
 * of the module files:
 * <ul>
 * <li>mode 0: raw bytes, laid out as bits (underline and cache files, topic lists of format 0);</li>
 * <li>mode 1: a word's search hit list. With compression 0, raw bytes whose bit i is paragraph
 * hitBase + i. Otherwise a stream of hitBits-bit fields, low bit first: a field v adds v to the
 * last paragraph (starting at hitBase - 1) and marks it; the all-ones field adds its value less
 * one without marking, so long gaps take several fields; a zero field ends the list;</li>
 * <li>mode 2: big-endian 16-bit numbers (topic lists of format 1).</li>
 * </ul>
 */
public class Bitmap {

	public int count;
	public int capacity;
	public byte[] bits;

	public Bitmap() {
		this(0);
	}

	public Bitmap(int size) {
		init(size, false, 4);
	}

	/**
	 * Decodes buf into a bitmap of the given size; see decode for the other arguments. The callers
	 * pass fill false: the bitmap holds just the decoded bits.
	 */
	public Bitmap(byte[] buf, int len, int size, boolean fill, int mode, int compression, int indexEnd,
			int hitBits, int hitBase) {
		decode(buf, len, mode, compression, indexEnd, hitBits, hitBase, size);
	}

	/**
	 * Empties the bitmap (or fills it) with room for size bits; unit is the callers' word size and
	 * does not change the layout.
	 */
	public void init(int size, boolean fill, int unit) {
		capacity = size;
		// Two spare bytes past size / 8, e.g. size 10 gives 3 bytes, so bits[i >> 3] stays in
		// range for every i below capacity.
		bits = new byte[size / 8 + 2];
		count = 0;
		if (fill) {
			// invert goes through set, so count ends equal to size.
			invert();
		}
	}

	public void clear() {
		Arrays.fill(bits, (byte) 0);
		count = 0;
	}

	public boolean contains(int i) {
		// Negative indices and those at or past capacity read as clear, so any index may be
		// probed.
		return i >= 0 && i < capacity && (bits[i >> 3] & (1 << (i & 7))) != 0;
	}

	/**
	 * Setting a bit past the capacity grows the bitmap.
	 */
	public void set(int i, boolean on) {
		// Returning when the bit already has the wanted state keeps count right, since the update
		// below toggles.
		if (contains(i) == on) {
			return;
		}
		// Growing sets capacity to i + 1 and at least doubles the array, e.g. setting bit 100 in a
		// 3-byte array gives max(14, 6) = 14 bytes.
		if (i >= capacity) {
			capacity = i + 1;
			if (bits.length < i / 8 + 2) {
				bits = Arrays.copyOf(bits, Math.max(i / 8 + 2, bits.length * 2));
			}
		}
		bits[i >> 3] ^= 1 << (i & 7);
		count += on ? 1 : -1;
	}

	public int first() {
		return next(0);
	}

	/**
	 * The first set bit at or after from, or -1.
	 */
	public int next(int from) {
		for (int i = Math.max(from, 0); i < capacity; i++) {
			// A zero byte cannot hold the answer, so i jumps to its last bit and i++ moves on,
			// e.g. from 3 to 7, then 8.
			if (bits[i >> 3] == 0) {
				i |= 7;
			} else if (contains(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The last set bit at or before from, or -1.
	 */
	public int previousSet(int from) {
		// Clamping to capacity - 1 keeps a large from in range; unlike next, every bit is tested.
		for (int i = Math.min(from, capacity - 1); i >= 0; i--) {
			if (contains(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds the bits of other that lie within this capacity.
	 */
	public void or(Bitmap other) {
		// Bits of other at or past this capacity are dropped; since next ascends, the loop stops
		// at the first of them.
		for (int i = other.first(); i != -1 && i < capacity; i = other.next(i + 1)) {
			set(i, true);
		}
	}

	public void and(Bitmap other) {
		// Clearing the current bit during the walk is harmless, as next(i + 1) looks only further
		// on.
		for (int i = first(); i != -1; i = next(i + 1)) {
			if (!other.contains(i)) {
				set(i, false);
			}
		}
	}

	public void invert() {
		// Each bit flips once, so count becomes capacity minus the old count.
		for (int i = 0; i < capacity; i++) {
			set(i, !contains(i));
		}
	}

	/**
	 * Moves every bit i to i + n; the capacity grows by n.
	 */
	public void shift(int n) {
		// The copy is needed because init replaces bits; e.g. capacity 10 with bits {2, 5} and n 3
		// gives capacity 13 with bits {5, 8}.
		Bitmap old = new Bitmap(capacity);
		old.or(this);
		init(capacity + n, false, 4);
		for (int i = old.first(); i != -1; i = old.next(i + 1)) {
			set(i + n, true);
		}
	}

	/**
	 * Set bits in [from, to); -1 stands for the start or the end.
	 */
	public int countBits(int from, int to) {
		int n = 0;
		// Each step calls next, so the cost follows the span scanned rather than count.
		for (int i = next(from); i != -1 && (to < 0 || i < to); i = next(i + 1)) {
			n++;
		}
		return n;
	}

	/**
	 * The number of set bits before i.
	 */
	public int rankOf(int i) {
		// E.g. bits {2, 5, 9}: rankOf(5) is 1 and rankOf(10) is 3.
		return countBits(0, i);
	}

	/**
	 * Replaces the content with the decoded buf[0..len); see the class comment for the modes.
	 * maxIndex sets the size, -1 keeps it (and set bits grow it). indexEnd is not needed by these
	 * codings.
	 */
	public void decode(byte[] buf, int len, int mode, int compression, int indexEnd, int hitBits,
			int hitBase, int maxIndex) {
		// A maxIndex of 0 also resets, to capacity 0; set bits then grow it.
		if (maxIndex >= 0) {
			init(maxIndex, false, 4);
		} else {
			clear();
		}
		if (mode == 2) {
			// Bytes 0x01, 0x2C set bit 300; a trailing odd byte is ignored.
			for (int k = 0; k + 1 < len; k += 2) {
				set(((buf[k] & 0xff) << 8) + (buf[k + 1] & 0xff), true);
			}
		} else if (mode == 0 || compression == 0) {
			// Raw layout: mode 0 maps bit i to i, mode 1 without compression to hitBase + i.
			int base = mode == 0 ? 0 : hitBase;
			for (int i = 0; i < len * 8; i++) {
				if ((buf[i >> 3] & (1 << (i & 7))) != 0) {
					set(base + i, true);
				}
			}
		} else {
			// max is the all-ones field, e.g. 15 for hitBits 4.
			int max = (1 << hitBits) - 1;
			// Starting one below hitBase makes a first field of 1 mark paragraph hitBase.
			int p = hitBase - 1;
			// Fields may straddle byte boundaries; a partial field at the end is not read.
			for (int bit = 0; bit + hitBits <= len * 8; bit += hitBits) {
				int v = 0;
				for (int b = 0; b < hitBits; b++) {
					v |= ((buf[(bit + b) >> 3] >> ((bit + b) & 7)) & 1) << b;
				}
				if (v == 0) {
					break;
				}
				// With hitBits 4 and hitBase 10, p starts at 9; fields 3, 15, 2 mark 12, move to
				// 26 unmarked, then mark 28.
				p += v == max ? max - 1 : v;
				if (v != max) {
					set(p, true);
				}
			}
		}
	}
}
