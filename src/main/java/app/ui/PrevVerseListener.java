/*
 * Moves to the nearest verse set in the view's bitmap before the current one and refreshes the
 * header. If none is found the position stays, and the search status is updated in both cases.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.viewer.BibleView;

/**
 * Click listener for button previous, move 1 verse back.
 */
public class PrevVerseListener implements View.OnClickListener {
	public final MobBibelActivity activity;

	public PrevVerseListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		BibleView bv = activity.bibleView;
		// At verse 0 nothing comes before, so -1 is used instead of calling previousSet(-1); from
		// verse 5 the search starts at 4.
		int newPos = bv.currentVerse == 0 ? -1 : bv.bitmap.previousSet(bv.currentVerse - 1);
		if (newPos != -1) {
			bv.setCurrentVerse(newPos);
			bv.setBibHeader();
		}
		activity.updateSearchStatus();
	}
}
