/*
 * A plain mutable holder; the constructor only copies its three arguments into the public fields.
 */
package app.bible.ui.history;

/**
 * A row of the history dialog: its text, the index of its record in ReaderSession.items and an
 * icon (0 for none).
 */
public class HistoryEntry {
	public String text;
	public int index;
	public int iconRes;

	public HistoryEntry(String text, int index, int iconRes) {
		this.text = text;
		this.index = index;
		this.iconRes = iconRes;
	}
}
