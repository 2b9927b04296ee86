package app.model.index;

import app.dict.format.TopicList;

/**
 * This data structure is used to index paragraph indexes contained in a phrase
 * file.
 * 
 */
public class ParagraphIndex {
	public TopicList	file		= null;

	public int []				offsets	= null;

	/**
	 * Create a new paragraph index object.
	 * 
	 * @param file the file holding the entries
	 */
	public ParagraphIndex(TopicList file) {
		this.file = file;

		if (file != null) {
			// One unsigned 16-bit value per entry, so offsets range from 0 to 65535.
			offsets = new int[file.header.wordCount];

			for (int i = 0; i < file.header.wordCount; i++) {
				offsets[i] = file.readUnsignedShort(i);
			}
		}
	}

	/**
	 * Get the text for the paragraph at the given offset.
	 */
	public String textAt(int offset) {
		int index = findOffsetIndex(offset);
		// Null when there is no file or no entries.
		return index == -1 ? null : file.getWord(index, true);
	}

	/**
	 * Find the index entry for the given offset.
	 */
	public int findOffsetIndex(int offset) {
		if (offsets == null)
			return -1;

		for (int i = 1; i < offsets.length; i++) {
			if (offsets[i] > offset)
				return i - 1;
		}
		return offsets.length - 1;
	}
}
