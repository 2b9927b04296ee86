/*
 * Parses a dictionary file's header: a 0x700-byte text block passed through ByteCipher.decrypt,
 * then a fixed binary record at offset 0x700. readHeader fills the text fields, the
 * DictionaryHeader and stats, picks encodingMode from the file name, and throws CodecException
 * when the record fails its checks. The getters then expose header values to ChunkReader and
 * SearchIndex.
 */
package app.dict.format;

import app.scan.ByteCipher;
import app.text.io.BinaryReader;
import java.io.IOException;

public final class DictionaryInfo {
	public static final String[] singleFileNames = new String[] {
			"NSAMBIB6.DAT"
	};
	public static final String[] multiFileNames = new String[] {
			"GRESKNTO.DAT",
			"GRESKNAO.DAT",
			"GRESKBZO.DAT",
	};

	public DictionaryHeader header = new DictionaryHeader(this);
	
	// header text
	public String headerText;
	public String title;
	public String bookClass, usageFlag, topicList, version;

	public int encodingMode = 0;

	/** First paragraph (verseCount) and paragraph end (paragraphCount) of the module. */
	public final Stats stats = new Stats();

	public static final class Stats {
		public int verseCount, paragraphCount;
	}
	
	public int getIndexSize() {
		return header.sizes[1];
	}

	/**
	 * SearchIndex.load uses getDataStart and getIndexSize as the start and end file offsets of its
	 * hit-map region.
	 */
	public int getDataStart() {
		return header.sizes[0];
	}

	public int getBlocksEnd() {
		return header.seekOffsets[1];
	}

	public int getFirstOffset() {
		return header.offsets[0];
	}

	public boolean isUnicode() {
		return (header.flags & 0x100) != 0;
	}

	void readHeader(BinaryReader reader) throws IOException {
		// read header string
		int headerLen = 0x700;
		byte[] headerData = new byte[headerLen];
		reader.seek(0);
		reader.readBytes(headerData);
		ByteCipher.decrypt(headerData, headerLen);
		// ISO-8859-1 maps each byte to one char, so indexes in str match byte offsets; the text
		// ends at the first 0x1a byte, and without one the header is rejected.
		String str = new String(headerData, "iso-8859-1");
		headerText = str.indexOf(0x1a) < 0 ? null : str.substring(0, str.indexOf(0x1a));
		if (headerText == null) {
			throw new CodecException("malformed input");
		}
		title = headerText.split("[\r\n]", 2)[0];
		// Keys are matched on the whole upper-cased block split at newlines, not only on
		// headerText, so values come back upper-cased; each prefix is ten characters long, and
		// trim drops a trailing carriage return.
		String upper = str.toUpperCase();
		String[] splitted = upper.split("\n");
		for (String s : splitted) {
			if (s.startsWith("BOOKCLASS:")) {
				bookClass = s.substring(10).trim();
			} else if (s.startsWith("USAGEFLAG:")) {
				usageFlag = s.substring(10).trim();
			} else if (s.startsWith("TOPICLIST:")) {
				topicList = s.substring(10).trim();
			} else if (s.startsWith("VERSIONNO:")) {
				version = s.substring(10).trim();
			}
		}
		// read dictionary header
		reader.seek(0x700);
		header.magic = reader.readUnsignedShortLE();
		if (header.magic != 1) {
			throw new CodecException("magic is " + header.magic);
		}
		header.flags = reader.readUnsignedShortLE();
		for (int i = 0; i < 6; i++) {
			reader.readUnsignedShortLE();
		}
		header.blockType = reader.readUnsignedShortLE();
		header.tableCount = reader.readUnsignedShortLE();
		for (int i = 0; i < 2; i++) {
			header.seekOffsets[i] = reader.readInt();
		}
		for (int i = 0; i < 2; i++) {
			header.valueStarts[i] = reader.readInt();
		}
		for (int i = 0; i < 2; i++) {
			header.offsets[i] = reader.readInt();
		}
		for (int i = 0; i < 2; i++) {
			header.sizes[i] = reader.readInt();
		}
		for (int i = 0; i < 2; i++) {
			header.auxOffsets[i] = reader.readInt();
		}
		for (int i = 0; i < 2; i++) {
			header.auxSizes[i] = reader.readInt();
		}
		for (int i = 0; i < 3; i++) {
			header.extra[i] = reader.readInt();
		}
		header.compression = header.extra[0];
		header.hitBits = header.extra[1];
		header.hitBase = header.extra[2];
		reader.readShort();
		reader.readShort();
		for (int i = 0; i < 35; i++) {
			reader.readInt();
		}
		header.indexStart = reader.readUnsignedShortLE();
		header.indexEnd = reader.readUnsignedShortLE();
		header.indexCount = reader.readUnsignedShortLE();
		header.extraLength = reader.readUnsignedShortLE();
		for (int i = 0; i < 4; i++) {
			reader.readShort();
		}
		for (int i = 0; i < 16; i++) {
			reader.readByte();
		}

		String dat = reader.file.getName().toUpperCase();
		encodingMode = 0;
		// Only the upper-cased file name is compared, so the directory plays no part; in mode 2
		// Tokenizer stops treating U+00A6 as a terminator or separator.
		for (String s : singleFileNames)
			if (s.equals(dat))
				encodingMode = 1;
		for (String s : multiFileNames)
			if (s.equals(dat))
				encodingMode = 2;

		stats.verseCount = header.indexStart;
		stats.paragraphCount = header.indexEnd;

		int errcode = 0;
		if (header.magic != 1) {
			errcode = 2;
		} else if (header.indexCount <= 0
				|| header.indexEnd - header.indexStart != header.indexCount) {
			errcode = 3;
		} else if ((header.flags > 0x9 || header.flags < 0x7)
				&& header.flags < 0x100) {
			errcode = 4;
		} else if (0 == (header.blockType & 0x7)) {
			errcode = 5;
		} else if (header.tableCount > 1) {
			errcode = 6;
		} else
			errcode = 0;
		if (errcode != 0)
			throw new CodecException("header.load() returned " + errcode);
	}

}
