/*
 * Loads the search hit-map: the file bytes from getDataStart() to getIndexSize(), plus a 32-entry
 * table whose width, 16 or 32 bits, is inferred from where the table sits. Any failure leaves all
 * three arrays null and only prints a message, so callers must check for null. On success exactly
 * one of hitmapShort and hitmapInt is set.
 */
package app.dict.format;

import app.text.io.BinaryReader;

public class SearchIndex {

	public DictionaryInfo info;
	public WordIndex vocabulary;
	public BinaryReader stream;
	public byte[] hitmapBytes;
	public int[] hitmapShort;
	public int[] hitmapInt;

	public SearchIndex(DictionaryLoader dictionary) {
		this.info = dictionary.info;
		this.vocabulary = dictionary.vocabulary;
		hitmapBytes = null;
		hitmapShort = null;
		hitmapInt = null;
	}

	public void load(BinaryReader str) {
		stream = str;
		boolean success = false;
		if (info.getIndexSize() != 0) {
			try {
				long hitmapSize = (long) info.getIndexSize() - info.getDataStart();
				if (info.getDataStart() < 0 || hitmapSize < 0
						|| hitmapSize > stream.file.length()) {
					throw new CodecException("tbhitmap size error");
				}
				hitmapBytes = new byte[(int) hitmapSize];
				stream.seek(info.getDataStart());
				stream.readBytes(hitmapBytes);
				// The table follows 2 bytes per word, 2 per character and 2 more; for example,
				// data start 1000 with 100 words and 50 chars gives 1302, which is a 16-bit table
				// if the index size is 1366.
				int tablePos = info.getDataStart() + vocabulary.header.wordCount * 2
						+ vocabulary.header.charCount * 2 + 2;
				if (tablePos != info.getIndexSize() - 0x40) {
					if (tablePos != info.getIndexSize() - 128) {
						throw new CodecException("tbhitmap sync error?");
					}
					byte[] hitmapLongBytes = new byte[128];
					stream.seek(tablePos);
					stream.readBytes(hitmapLongBytes);
					hitmapInt = new int[32];
					for (int i = 0; i < hitmapInt.length; ++i) {
						hitmapInt[i] = (hitmapLongBytes[i * 4 + 0] & 0xff)
								+ ((hitmapLongBytes[i * 4 + 1] & 0xff) << 8)
								+ ((hitmapLongBytes[i * 4 + 2] & 0xff) << 16)
								+ ((hitmapLongBytes[i * 4 + 3] & 0xff) << 24);
						// An all-ones entry becomes Integer.MAX_VALUE, just as 0xffff does in the
						// 16-bit table.
						if (hitmapInt[i] == 0xffffffff)
							hitmapInt[i] = 0x7fffffff;
					}
				} else {
					byte[] hitmapShortBytes = new byte[64];
					stream.seek(tablePos);
					stream.readBytes(hitmapShortBytes);
					hitmapShort = new int[32];
					for (int i = 0; i < hitmapShort.length; ++i) {
						hitmapShort[i] = (hitmapShortBytes[i * 2 + 0] & 0xff)
								+ ((hitmapShortBytes[i * 2 + 1] & 0xff) << 8);
						if (hitmapShort[i] == 0xffff)
							hitmapShort[i] = 0x7fffffff;
					}
				}
				success = true;
			} catch (Exception ex) {
				hitmapBytes = null;
				hitmapShort = null;
				hitmapInt = null;
				success = false;
			}
		}
		if (!success) {
			System.out.println("search not enabled");
		}
	}

}
