/*
 * Started service that refreshes every placed devotional widget: it looks up all instance ids of
 * the devotional widget provider, hands them to the shared updater and then stops itself. The
 * daily alarm registered by that provider starts it.
 */
package no.veldatro.db.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.widget.DevotionalWidgetUpdater;

import java.util.logging.Logger;

public class TodaysDevotionalService extends Service
{
	public static Logger logger = Logger.getLogger(TodaysDevotionalService.class.getName());

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		logger.info("TDS *** Updating Widget " + intent + " " + flags + " " + startId);
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName componentName = new ComponentName(context, TodaysDevotionalWidget.class);
		// Every placed instance of the provider, not only one; an empty array if none are placed.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		DevotionalWidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds);
		// The work is done: the service stops. If the process is killed, the service is not
		// restarted. The next daily alarm starts it again.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

    @Override
    public void onCreate() {
        logger.info("TDS onCreate");
        super.onCreate();
    }
}
