/*
 * Handles a click on the dismiss-text icon by calling the activity's startLookup(false); the body
 * is the same as DismissListener.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;

/**
 * Click listener on dismiss text icon.
 */
public class DismissPanelListener implements View.OnClickListener {
	public final MobBibelActivity activity;

	public DismissPanelListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startLookup(false);
	}
}
