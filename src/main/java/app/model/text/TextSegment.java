/*
 * Pairs an index with a text buffer; the entry list argument is not stored.
 */
package app.model.text;

public class TextSegment {

	public int			index;

	public TextBuffer	text;

	public TextSegment(EntryList entryList, int index, TextBuffer text) {
		this.index = index;
		this.text = text;

	}
}
