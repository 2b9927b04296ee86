/*
 * Loads everything the reader needs on a background thread while the splash screen shows, then
 * opens the main screen. run takes fixed steps: the storage permission request, resource setup and
 * marking, asset unpacking, book names, Bibles and cross references. It then builds the module
 * index, with a SplashProgressListener driving the progress bar, and loads the modules. Finally it
 * posts StartMainRunnable to the UI thread.
 */
package app.ui;

import android.widget.ProgressBar;

import no.veldatro.db.mobile.SplashActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

import app.module.index.ModuleIndexer;
import app.scan.AppContext;

/**
 * A thread that loads modules and starts the Main activity.
 */
public class SplashLoaderThread extends Thread {
	/**
	 * The phase of the last progress report, shared with SplashProgressListener; -1 makes the
	 * first report of any phase, 0 included, count as a change.
	 */
	public int lastPhase = -1;
	public final SplashActivity activity;

	public SplashLoaderThread(SplashActivity splashActivity) {
		this.activity = splashActivity;
	}

	@Override
	public void run() {
		activity.requestStoragePermission();
		setProgressText(activity.getResources().getString(R.string.splash_internalmodules));
		AssetLoader.initResources(activity.getBaseContext());
		AssetLoader.logInstallPaths();
		AssetLoader.markInitialized();
		setProgressText(activity.getResources().getString(R.string.splash_internalmodules2));
		AssetLoader.unpackAssets(activity.getAssets(), activity.getResources());
		AssetLoader.loadBookNames(activity.getResources());
		setProgressText(activity.getResources().getString(R.string.splash_loading));
		AssetLoader.loadBibles(activity.getBaseContext());
		AssetLoader.loadXrefs(activity.getBaseContext());
		// AppContext.context is set before the index is built and the modules are loaded.
		AppContext.context = activity.getBaseContext();
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.splashProgress);
		// Three reported phases of 100 each fill the bar, because SplashProgressListener offsets
		// phase 2 by 100 and phase 3 by 200.
		progressBar.setMax(300);
		ModuleIndexer.buildIndex(new SplashProgressListener(this, progressBar));
		AssetLoader.loadModules(activity.getBaseContext());
	    setProgressText(activity.getResources().getString(R.string.splash_loading_fin));
		// The activity is started on the UI thread, and StartMainRunnable skips it if the splash
		// is already finishing.
		activity.runOnUiThread(new StartMainRunnable(this));
	}

    /** The progress text is not displayed. */
    void setProgressText(String value) {
	}

}
