/*
 * Moves to the next verse set in the view's bitmap after the current one and refreshes the header.
 * If next returns -1 the verse stays as it is, and the search status is updated in both cases.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.viewer.BibleView;

/**
 * Click listener for button next, advance 1 verse.
 */
public class NextVerseListener implements View.OnClickListener {
	public final MobBibelActivity activity;

	public NextVerseListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		BibleView bv = activity.bibleView;
		// The search starts at currentVerse + 1, so the current verse itself is never returned.
		int newPos = bv.bitmap.next(bv.currentVerse + 1);
		if (newPos != -1) {
			bv.setCurrentVerse(newPos);
			bv.setBibHeader();
		}
		activity.updateSearchStatus();
	}
}
