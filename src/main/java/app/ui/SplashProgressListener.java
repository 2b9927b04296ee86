/*
 * Turns module index progress reports into splash feedback. A new phase sets that phase's text
 * through the loader and is stored in loader.lastPhase, and phases 1 to 3 each fill one third of a
 * 300-step bar.
 */
package app.ui;

import android.widget.ProgressBar;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

import app.module.index.ProgressListener;

public class SplashProgressListener implements ProgressListener {
	public final ProgressBar progressBar;
	public final SplashLoaderThread loader;

	public SplashProgressListener(SplashLoaderThread splashLoaderThread, ProgressBar splashProgressBar) {
		this.loader = splashLoaderThread;
		this.progressBar = splashProgressBar;
	}

	@Override
	public void report(int phase, int percent) {
		if (phase != loader.lastPhase) {
			switch (phase) {
			case 0:
				loader.setProgressText(loader.activity.getResources().getString(R.string.splash_loading_modbuf));
				break;
			case 1:
				loader.setProgressText(loader.activity.getResources().getString(R.string.splash_loading_bib));
				break;
			case 2:
				loader.setProgressText(loader.activity.getResources().getString(R.string.splash_loading_txt));
				break;
			case 3:
				loader.setProgressText(loader.activity.getResources().getString(R.string.splash_loading_xrf));
				break;
			}
			loader.lastPhase = phase;
		}

		// Phase 0 moves nothing. E.g. phase 2 at 40 sets 140, and phase 3 at 100 fills the bar at
		// 300.
		switch (phase) {
		case 1:
			progressBar.setProgress(percent);
			break;
		case 2:
			progressBar.setProgress(percent + 100);
			break;
		case 3:
			progressBar.setProgress(percent + 200);
			break;
		}
	}

}
