package app.dict.format;

/**
 * A token of a paragraph: its vocabulary word number (0x3fffffff for a punctuation mark) and its
 * text as written.
 */
public final class WordEntry {
	public int offset;
	public String text;

	public WordEntry(int offset, String text) {
		this.offset = offset;
		this.text = text;
	}

	public String word() {
		return text;
	}
}
