/*
 * Drives activities by hand the way the platform would. follow alternates running the main looper
 * with opening the activities the top one started and closing finished ones, until the app's own
 * threads are idle. open and close make the lifecycle calls in the platform's order and deliver
 * results. The tests then read the main screen through main, title and page.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import app.ui.BibleJsBridge;
import app.ui.VerseBridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.veldatro.db.mobile.MobBibelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host's part in running the app under Robolectric, as a device would play it: it grants the
 * storage permission, puts module files into the app's storage, launches the launcher activity,
 * follows each activity the app starts (implicit intents resolved through the package manager)
 * and hands results back. Run it with {@code mvn -B test -Dtest=AppHost [-Dmodules=DIR]}: it
 * prints what the main screen then shows (without -Dmodules it gives the app the modules of
 * TestModules).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/** The started activities not yet finished, newest last, with their request codes. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Index for index with stack; -1 marks an activity started without a result request, and close
	 * delivers no result for it.
	 */
	public final List<Integer> requestCodes = new ArrayList<>();

	/** Grants storage access, starts the app with this launch intent and follows it to rest. */
	public static AppHost launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before anything is built, so the first activity finds the permission already
		// held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// starts the app afresh: what was started before is not this host's to follow
		shadowOf(app).clearNextStartedActivities();
		AppHost host = new AppHost();
		host.open(intent, -1);
		host.follow();
		return host;
	}

	/** Starts the app, in a fresh process, on the modules of TestModules. */
	public static AppHost launchOnTestModules() throws IOException {
		TestModules.write(TestModules.folder());
		TestModules.reset();
		return launch(launcher());
	}

	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public MobBibelActivity main() {
		return (MobBibelActivity) top();
	}

	/** Runs the main thread and waits for the app's threads until no activity starts or ends. */
	public void follow() {
		// A wall-clock limit of 20 seconds; reaching it throws rather than returning a
		// half-started app.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Sampled before idling: a worker seen dead here has already posted all its messages,
			// and the idle below runs them, so returning on !busy leaves nothing pending. Only
			// live threads whose class name starts with "app." count.
			boolean busy = Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.isAlive() && t.getClass().getName().startsWith("app."));
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (next != null) {
				open(next.intent, next.requestCode);
			} else if (top().isFinishing()) {
				close();
				if (stack.isEmpty()) {
					return;
				}
			} else if (!busy) {
				return;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("the app did not come to rest");
	}

	public void open(Intent intent, int requestCode) {
		try {
			// Resolved through the package manager so implicit intents reach the activity the
			// manifest names.
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// A singleTop activity already on top gets the intent through onNewIntent instead of a
			// second instance.
			if (below != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					&& below.get().getClass() == type) {
				below.newIntent(intent);
				return;
			}
			// Pause the old top, create and resume the new one, then stop the old one: the order a
			// device uses.
			if (below != null) {
				below.pause();
			}
			stack.add(Robolectric.buildActivity(type, intent).setup());
			requestCodes.add(requestCode);
			if (below != null) {
				below.stop();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void close() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		done.pause();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			// The result reaches the activity below between restart and resume, as on a device,
			// and only if it asked with a code of 0 or more.
			below.restart();
			if (requestCode >= 0) {
				shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
						shadowOf(done.get()).getResultIntent());
			}
			below.resume();
		}
		// The finished activity is stopped and destroyed only after the one below has resumed.
		done.stop().destroy();
	}

	/** Lets the main thread run a second on, the drawer's slide with it. */
	public void idle() {
		// The clock moves a second so timed steps run, computeScroll is called by hand to advance
		// the drawer's scroll, and the last idle runs what that posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main().findViewById(R.id.drawer_layout).computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String title() {
		return String.valueOf(main().getSupportActionBar().getTitle());
	}

	/** The content page has loaded: the scripts queued for it run, and the page asks the bridge. */
	public BibleJsBridge page() {
		MobBibelActivity main = main();
		WebView web = main.presenter.webView;
		// The client's callback is invoked directly with the asset page's URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/content_viewer.html");
		return main.presenter.jsInterface;
	}

	@Test
	public void run() throws Exception {
		File folder = TestModules.folder();
		String given = System.getProperty("modules");
		// Without -Dmodules the test modules are written; otherwise every file of that folder
		// replaces the one of the same name in the app's folder.
		if (given == null) {
			TestModules.write(folder);
		} else {
			for (File f : new File(given).listFiles()) {
				Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		TestModules.reset();
		AppHost host = launch(launcher());
		MobBibelActivity main = host.main();
		BibleJsBridge page = host.page();
		System.out.println("Title:  " + main.getSupportActionBar().getTitle());
		System.out.println("Module: " + main.bibleView.documentModel.module.getTitle() + " ("
				+ main.bibleView.documentModel.module.getUpperFileName() + ")");
		// Prints five paragraphs from the one the page asks to show first, e.g. 0 to 4 when it
		// asks for 0.
		int first = page.getInitialParagraph();
		for (int n = first; n < first + 5; n++) {
			VerseBridge p = page.getContent(n);
			System.out.println(n + " " + p.getBcv() + p.getPlink() + " " + p.getText());
		}
	}
}
