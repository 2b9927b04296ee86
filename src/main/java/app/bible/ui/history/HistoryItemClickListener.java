/*
 * Reopens the record behind a tapped history row: which picks the HistoryEntry, whose index picks
 * the ReaderSession item for the host to restore, so the session list must not be reordered while
 * the dialog shows.
 */
package app.bible.ui.history;

import android.content.DialogInterface;

import app.bible.settings.HistoryRecord;
import app.bible.settings.ReaderSession;

import java.util.List;

public class HistoryItemClickListener implements DialogInterface.OnClickListener {
	public final HistoryButtonListener bl;
	public final List entries;
	public HistoryItemClickListener(HistoryButtonListener bl, List entries) {
		this.bl=bl;
		this.entries=entries;
	}
	public void onClick(DialogInterface dialog, int which) {
		HistoryEntry e=(HistoryEntry)entries.get(which);
		HistoryRecord hr=(HistoryRecord)ReaderSession.getInstance().items.get(e.index);
		bl.host.restoreHistoryEntry(hr);
	}
}
