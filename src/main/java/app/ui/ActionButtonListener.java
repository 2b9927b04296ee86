/*
 * Handles a click on the action button: it records the current verse in the activity's history
 * under the tag "ACT", then starts a search with a new, empty QueryText.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;

import app.dict.format.QueryText;

/**
 * Click listener for Bible action.
 */
public class ActionButtonListener implements View.OnClickListener {
	public final MobBibelActivity activity;

	public ActionButtonListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pushHistory(activity.bibleView.currentVerse, "ACT");
		activity.bibleView.search(new QueryText());
	}
}
