/*
 * Configuration screen for a verse-of-the-day widget: it shows its layout, hands the save button
 * to a separate listener that is given this activity, and reads the widget instance id from the
 * launching intent, closing at once if none is given.
 */
package no.veldatro.db.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.widget.VerseOfTheDayConfigureListener;

import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class VerseOfTheDayConfigure extends Activity
{
    public static Logger logger = Logger.getLogger(VerseOfTheDayConfigure.class.getName());

    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public View.OnClickListener saveClickListener = new VerseOfTheDayConfigureListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that backing out, or the early finish below, reports a cancelled setup to
        // the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.verseoftheday_configure);

        findViewById(R.id.verseoftheday_configure_save).setOnClickListener(saveClickListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            logger.warning("Invalid appwidget ID, closing");
            finish();
        }
    }
}
