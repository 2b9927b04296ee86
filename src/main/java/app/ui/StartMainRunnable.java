/*
 * Runs on the UI thread once the splash loader finishes, and starts the main activity through its
 * custom action, for a result with request code 1.
 */
package app.ui;

import android.content.Intent;

public class StartMainRunnable implements Runnable {
	public final SplashLoaderThread loader;

	public StartMainRunnable(SplashLoaderThread splashLoaderThread) {
		this.loader = splashLoaderThread;
	}

	@Override
	public void run() {
		Intent startMain = new Intent("com.example.db.mobile.intent.action.MAIN");
		// With SINGLE_TOP, a main activity already at the top of the stack is reused instead of
		// being started again on top of it.
		startMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A splash that is finishing (the main screen was left) opens nothing again.
		if (!loader.activity.isFinishing()) {
			loader.activity.startActivityForResult(startMain, 1);
		}
	}
}
