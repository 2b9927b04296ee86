/*
 * Builds a table of absolute positions from delta-coded 512-byte blocks read from
 * header.seekOffsets[0] up to getBlocksEnd(). Each block is unmasked in place and its first four
 * bytes are skipped. The remaining bytes are added to a running total that starts at
 * valueStarts[0], read as 1-, 2- or 4-byte little-endian deltas chosen by blockType.
 */
package app.dict.format;

import app.text.io.BinaryReader;
import java.io.IOException;

public class ChunkReader {

	public DictionaryInfo info;
	public int[] lookupTable;
	public BinaryReader stream = null;

	public ChunkReader(DictionaryInfo owner) {
		info = owner;
	}

	public void load(BinaryReader str) throws IOException {
		stream = str;

		int[] valueStarts = info.header.valueStarts;
		int currentPos = valueStarts[0];

		// Slot 0 holds the start value; slots 1..indexCount hold the running totals after each
		// delta.
		lookupTable = new int[info.header.indexCount + 1];
		lookupTable[0] = currentPos;

		str.seek(info.header.seekOffsets[0]);

		byte[] data = new byte[512];
		int entryIndex = 1;
		switch (info.header.blockType) {
		case 0x1:
			while (entryIndex <= info.header.indexEnd
					&& str.getPosition() < info.getBlocksEnd()) {
				str.readBytes(data);
				unmaskBlock(data);
				for (int i = 4; i < 512 && entryIndex <= info.header.indexCount; i++) {
					currentPos += (data[i] & 0xff);
					// A 0xff byte adds 255 but stores nothing, so larger deltas chain: bytes ff 0a
					// add 265 and store a single entry.
					if ((data[i] & 0xff) != 0xff) {
						lookupTable[entryIndex++] = currentPos;
					}
				}
			}
			break;
		case 0x2:
			while (entryIndex <= info.header.indexEnd
					&& str.getPosition() < info.getBlocksEnd()) {
				str.readBytes(data);
				unmaskBlock(data);
				for (int i = 4; i < 512 && entryIndex <= info.header.indexCount; i += 2) {
					currentPos = currentPos + (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8);
					lookupTable[entryIndex++] = currentPos;
				}
			}
			break;
		case 0x4:
			while (entryIndex <= info.header.indexEnd
					&& str.getPosition() < info.getBlocksEnd()) {
				str.readBytes(data);
				unmaskBlock(data);
				for (int j = 4; j < 512 && entryIndex <= info.header.indexCount; j += 4) {
					currentPos += (data[j + 0] & 0xff) + ((data[j + 1] & 0xff) << 8)
							+ ((data[j + 2] & 0xff) << 16) + ((data[j + 3] & 0xff) << 24);
					lookupTable[entryIndex++] = currentPos;
				}
			}
			break;
		default:
			throw new CodecException("file format (vsfm) error");
		}
	}

	/**
	 * Each of bytes 0..507 is XORed with the byte four places later, which is still unchanged when
	 * it is read; the last four bytes stay as they are.
	 */
	public final void unmaskBlock(byte[] data1) {
		for (int i = 0; i < 508; i++) {
			data1[i] ^= data1[i + 4];
		}
	}
}
