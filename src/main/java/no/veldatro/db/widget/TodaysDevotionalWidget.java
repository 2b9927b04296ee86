/*
 * Devotional widget provider: it launches the main app with the tapped text when its custom tap
 * action arrives, and passes every other broadcast to the base class. onUpdate refreshes all
 * placed instances and registers a repeating alarm that starts the devotional service at the next
 * local midnight and about daily after that.
 */
package no.veldatro.db.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.widget.DevotionalWidgetUpdater;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

public class TodaysDevotionalWidget extends AppWidgetProvider
{
	public static Logger logger = Logger.getLogger(TodaysDevotionalWidget.class.getName());
	public PendingIntent updateIntent = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		logger.info("TDW onReceive");
		// A tap on the widget opens the main app on the shown text
		boolean handled;
		if ("com.example.db.widget.OPENAPP".equals(intent.getAction())) {
			try {
				// If the package is missing the launch intent is null, so the next use throws and
				// the exception is only printed below.
				Intent launchIntent = context.getPackageManager()
						.getLaunchIntentForPackage("org.microemu.android.com.example.db.mobile.DBJ2");
				String text = intent.getStringExtra("org.example.db.mobile.DEVOTIONAL_LOOKUP");
				DevotionalWidgetUpdater.LOG.info("Opening DBm with text = " + text);
				launchIntent.putExtra("org.example.db.mobile.DEVOTIONAL_LOOKUP", text);
				// NEW_TASK is required to start an activity from a receiver; CLEAR_TASK starts the
				// app afresh on the passed text.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(launchIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			handled = true;
		} else {
			handled = false;
		}
		if (!handled) {
			super.onReceive(context, intent);
		}
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		logger.info("TDW onUpdate");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: at 14:37:12 on 31 January the fields become 00:00:00 on 31 January, and adding
		// one day gives 00:00:00 on 1 February, the next local midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		Intent service = new Intent(context, TodaysDevotionalService.class);
		if (updateIntent == null) {
			updateIntent = PendingIntent
					.getService(context, 0, service, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		String scheduled = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
		logger.info("TDW scheduled at " + scheduled);

		DevotionalWidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetManager.getAppWidgetIds(
				new ComponentName(context, TodaysDevotionalWidget.class)));
		// Cancel first so a repeated onUpdate leaves one alarm; RTC does not wake the device, and
		// inexact timing may fire after midnight.
		alarmManager.cancel(updateIntent);
		alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, updateIntent);
	}


}
