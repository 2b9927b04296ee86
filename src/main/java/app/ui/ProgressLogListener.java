/*
 * Writes each progress report to the Android debug log under the tag MobBibelActivity; phase 2 at
 * 40 percent logs "P2: 40%".
 */
package app.ui;

import android.util.Log;

import app.module.index.ProgressListener;

/**
 * Logs update progress.
 */
public final class ProgressLogListener implements ProgressListener {
	@Override
	public void report(int phase, int percentDone) {
		Log.d("MobBibelActivity", "P" + phase + ": " + percentDone + "%");
	}
}
