/*
 * Handles the confirm click on the devotional widget setup screen. It finds the text module whose
 * title equals the spinner's selected label, saves it as the devotional module setting in the
 * "MBConfig" preferences, returns RESULT_OK with the widget id, finishes the activity and then
 * broadcasts an update to that widget. If no title matches, nothing is saved, but the result and
 * the update broadcast still go out.
 */
package app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.bible.index.TextInfoList;

import no.veldatro.db.widget.DevotionalConfigure;
import no.veldatro.db.widget.TodaysDevotionalWidget;

public class DevotionalConfigureListener implements View.OnClickListener {
	public final DevotionalConfigure	configure;

	public DevotionalConfigureListener(DevotionalConfigure configure) {
		this.configure = configure;
	}

	@Override
	public void onClick(View view) {
		final Context context = configure;
		      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		      String label = (String) configure.spinner.getSelectedItem();
		      
		      IndexedModule module = null;
		      TextInfoList list = ModuleIndexer.getTextSet();
		      for (int i=0; i< list.count(); i++) {
		    	  module = (IndexedModule) list.getItem(i);
		    	  // The match is exact and case-sensitive, and the break makes the first matching
		    	  // title win.
		    	  if (module.title.equals(label)) {
		    		ModuleSetting setting = ModuleSetting.DEVOTIONAL_MODULE;
		  			// The shared setting changes in memory before the save, so it keeps the new
		  			// module even if saving fails.
		  			setting.value = module;
		  			try {
		  				// The "MBConfig" preferences, the file the settings are kept in.
		  				SharedPreferences.Editor editor = context.getSharedPreferences("MBConfig", Context.MODE_PRIVATE).edit();
		  				setting.save(editor);
		  				editor.commit();
		  			}
		  			catch (RuntimeException e) {
		  				// After recording the failure the exception is rethrown, so no result is
		  				// set and the activity is not finished.
		  				AppSettings.saveStatus = "save failed: " + e;
		  				throw e;
		  			}
		  			DevotionalConfigure.logger.info("Setting devotional module " + module.getUpperFileName());
		    		break;
		    	  }
		      }
		      
		      final Intent resultValue = new Intent();
		      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.appWidgetId);

		      configure.setResult(Activity.RESULT_OK, resultValue);
		      configure.finish();
		      
		      
	      // Ask the configured widget to update itself
	      Intent intent = new Intent(context, TodaysDevotionalWidget.class);
	      // The system sends no first update after a setup activity, so this explicit broadcast
	      // fills the new widget.
	      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {configure.appWidgetId});
	      configure.sendBroadcast(intent);


	}

}
