/*
 * Holds the binary header fields that DictionaryInfo.readHeader fills in file order; each two-slot
 * array keeps a pair of values read back to back, and the constructor ignores its argument.
 */
package app.dict.format;

public class DictionaryHeader {

	public int magic;
	public int flags;
	public int blockType;
	public int tableCount;
	public int[] seekOffsets = new int[2];
	public int[] valueStarts = new int[2];
	public int[] offsets = new int[2];
	public int[] sizes = new int[2];
	public int[] auxOffsets = new int[2];
	public int[] auxSizes = new int[2];
	public int[] extra = new int[3];
	public int indexStart;
	public int indexEnd;
	public int indexCount;
	public int extraLength;
	/** Coding of the search hit lists (Bitmap.decode mode 1), from extra[0..2]. */
	public int compression, hitBits, hitBase;

	public DictionaryHeader(DictionaryInfo info) {
	}

}
