/*
 * Reads optional verse and devotional lookup extras from the launching intent into the shared
 * InitialPosition singleton, then opens the splash screen and finishes itself once that screen
 * returns a result.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.bible.settings.InitialPosition;

import java.util.logging.Logger;

/**
 * Initial activity: records a pending verse or devotional lookup and opens the splash screen.
 */

public class StartActivity extends Activity {

	public static Logger logger = Logger.getLogger(StartActivity.class.getName());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Check if we are to go to a position */
		final Intent callerIntent = getIntent();

		if (callerIntent != null) {
			// The -2 default marks a missing extra; only values of zero or above are stored, so -1
			// is ignored as well.
			int goto_verse = callerIntent.getIntExtra("org.example.db.mobile.VERSE_LOOKUP", -2);

			if (goto_verse >= 0) {
				InitialPosition ip = InitialPosition.getInstance();

				ip.pendingParagraph = goto_verse;
				ip.pendingName = null;
				ip.openLastBible = true;
			}

			String devotionalName = callerIntent.getStringExtra("org.example.db.mobile.DEVOTIONAL_LOOKUP");
			// Runs after the verse branch, so a devotional name given together with a verse
			// replaces the null set above.
			if (devotionalName != null) {
				InitialPosition ip = InitialPosition.getInstance();
				ip.pendingName = devotionalName;
			}
			logger.info("**** got: " + goto_verse + ", " + devotionalName);

		} else {
			logger.info("**** start without goto");
		}

		final Intent intent = new Intent("org.example.db.mobile.intent.action.SPLASHSCREEN");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any result, including a cancel, ends this activity.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
