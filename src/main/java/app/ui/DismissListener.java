/*
 * Handles a click on the dismiss icon by calling startLookup(false) on the activity, the same call
 * DismissPanelListener makes.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;

/**
 * Click listener for Dismiss icon.
 */
public class DismissListener implements View.OnClickListener {
	public final MobBibelActivity activity;

	public DismissListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startLookup(false);
	}
}
