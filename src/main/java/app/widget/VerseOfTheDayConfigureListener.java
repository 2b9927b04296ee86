/*
 * Confirms the verse-of-the-day widget setup without saving any setting: it returns RESULT_OK with
 * the widget id and closes the setup activity.
 */
package app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import no.veldatro.db.widget.VerseOfTheDayConfigure;

public class VerseOfTheDayConfigureListener implements View.OnClickListener {
	public final VerseOfTheDayConfigure	configure;

	public VerseOfTheDayConfigureListener(VerseOfTheDayConfigure configure) {
		this.configure = configure;
	}

	@Override
	public void onClick(View view) {
				
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(configure);

      final Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.appWidgetId);
      // Without RESULT_OK and the widget id in the result, the home screen drops the new widget.
      configure.setResult(Activity.RESULT_OK, resultValue);
      configure.finish();

	}

}
