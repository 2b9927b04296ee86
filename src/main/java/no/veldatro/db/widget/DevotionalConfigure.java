/*
 * Configuration screen shown when a devotional widget is placed: it fills a spinner with the
 * titles of indexed text modules that carry one alias, hands the save button to a separate
 * listener, and reads which widget instance it configures from the launching intent. The listener
 * is given this activity, so it can reach the public spinner and appWidgetId fields, while the
 * activity itself only reports a cancelled result until that listener acts.
 */
package no.veldatro.db.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.bible.index.TextInfoList;
import app.widget.DevotionalConfigureListener;

import app.scan.AppContext;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class DevotionalConfigure extends Activity
{
    public static Logger logger = Logger.getLogger(DevotionalConfigure.class.getName());

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no widget id, which makes onCreate close
     * the screen.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public Spinner spinner;

    public View.OnClickListener saveClickListener = new DevotionalConfigureListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by back, or the early finish below, reports a cancelled setup
        // to the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.devotional_configure);

        AppContext.init(getApplicationContext(), false, true);

        spinner = (Spinner)findViewById(R.id.dotdConfigureSpinner);
        Context context = getBaseContext();
        ArrayList<String> list = new ArrayList<String>();
        TextInfoList texts = ModuleIndexer.getTextSet();
        for (int i=0; i<texts.count(); i++) {
            IndexedModule im = (IndexedModule)texts.getItem(i);
            // Only modules with this alias are offered; if none has it, the spinner is empty.
            if (im.hasAlias("Andaktsbok/Datotekst")) {
                list.add(im.title);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        spinner.setAdapter(adapter);

        findViewById(R.id.dotdConfigureSave).setOnClickListener(saveClickListener);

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
