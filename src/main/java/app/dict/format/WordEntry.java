/*
 * A mutable pair of public fields; word() returns the text exactly as written.
 */
package app.dict.format;

/**
 * A token of a paragraph: its vocabulary word number (0x3fffffff for a punctuation mark) and its
 * text as written.
 */
public final class WordEntry {
	public int wordNumber;
	public String text;

	public WordEntry(int wordNumber, String text) {
		this.wordNumber = wordNumber;
		this.text = text;
	}

	public String word() {
		return text;
	}
}
