/*
 * An immutable value whose three final fields are set once in the constructor.
 */
package app.widget;

/**
 * One verse shown in a verse of the day widget: its text, its reference and the verse id that a
 * tap opens.
 */
public class VerseEntry {
	public final String text, reference;
	public final int verseId;

	public VerseEntry(String text, String reference, int verseId) {
		this.text = text;
		this.reference = reference;
		this.verseId = verseId;
	}
}
