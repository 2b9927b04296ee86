/*
 * Opens the history dialog. On each click it turns every ReaderSession record into a display line,
 * wraps the lines as HistoryEntry rows and hands them to a dialog whose taps go to
 * HistoryItemClickListener. Each row keeps its record's list index, so rows and session items stay
 * in the same order.
 */
package app.bible.ui.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.bible.settings.HistoryRecord;
import app.bible.settings.ReaderSession;
import app.dict.format.TextBuffer;

import java.util.ArrayList;
import java.util.List;

import no.veldatro.db.mobile.MobBibelActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class HistoryButtonListener implements View.OnClickListener {
	public Activity activity;
	public MobBibelActivity host;
	public HistoryButtonListener(Activity activity, MobBibelActivity host) {
		this.activity=activity;
		this.host=host;
	}
	public void onClick(View v) {
		final AlertDialog.Builder builder;
		final List entries=new ArrayList();
		// One buffer is reused for every Bible record, and each call selects a new verse.
		TextBuffer reference=new TextBuffer();
		for (int i=0; i<ReaderSession.getInstance().items.size(); i++) {
			HistoryRecord hi=(HistoryRecord)ReaderSession.getInstance().items.get(i);
			// Pick a descriptive text:
			// * from the selection if it is specifiable
			// * label if supplied
			// * or paragraph num
			String etext;
			if (hi.isBible) {
				reference.selectVerse(hi.paragraph);
				// A Bible record shows its verse reference, e.g. "Joh 3:16".
				etext=reference.format(64);
			} else {
				// E.g. a record with no label at paragraph 42 shows "#42".
				etext=hi.label!=null ? hi.label : ("#"+hi.paragraph);
			}

			// names the record's module when it is not the open one
			if (!hi.location.equals(host.bibleView.documentModel.module)) {
				etext+=" ("+hi.location+")";
			}

			// Append a specifier for the item kind
			if ("SEA".equals(hi.type)) {
				etext+=" "+ReaderSession.resources.getString(R.string.hist_suffix_search);
			} else if ("UND".equals(hi.type)) {
				etext+=" "+ReaderSession.resources.getString(R.string.hist_suffix_underlines);
			} else if ("GO".equals(hi.type)) {
				etext+=" "+ReaderSession.resources.getString(R.string.hist_suffix_lookup);
			} else if ("XRF".equals(hi.type)) {
				etext+=" "+ReaderSession.resources.getString(R.string.hist_suffix_xref);
			} else if ("XUT".equals(hi.type)) {
				etext+=" "+ReaderSession.resources.getString(R.string.hist_suffix_xout);
			}
			// The loop index i is what later maps a tapped row back to its record.
			entries.add(new HistoryEntry(etext, i, 0));
		}
		builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.historydialog_title);
        HistoryItemClickListener bl=new HistoryItemClickListener(this, entries);
        builder.setAdapter(new HistoryAdapter(activity, entries), bl);
        AlertDialog hist=builder.create();
        hist.show();
	}
}
