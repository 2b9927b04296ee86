package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import app.dict.format.Cursor;
import app.dict.format.DictionaryLoader;
import app.model.DocumentModel;
import app.model.index.ParagraphIndex;
import app.bible.settings.ModuleSetting;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.bible.index.TextInfoList;
import app.pool.PoolManager;
import app.scan.AppContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import no.veldatro.db.widget.TodaysDevotionalWidget;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Updates the devotional widgets with the text for the current day.
 * 
 */
public class DevotionalWidgetUpdater {

    public static Logger LOG = Logger.getLogger(DevotionalWidgetUpdater.class.getName());

	/**
	 * For each id owned by TodaysDevotionalWidget, this shows today's title and up to 200
	 * characters of the text that follows. Ids of other providers are skipped.
	 */
	public static void updateWidgets( final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		LOG.info("TDS I updating " + Arrays.toString(appWidgetIds));
		
		/*
		 * Set up the application context.
		 */
		AppContext.init(context, false, true);

		/*
		 * Find the module to use.
		 */
		IndexedModule module = (IndexedModule) ModuleSetting.DEVOTIONAL_MODULE.getModuleValue();
		// When nothing is set, a text module with alias "Andaktsbok/Datotekst" (trimmed, any case)
		// is used. break only leaves the alias loop, so the last matching module wins.
		if (module==null) {
			LOG.info("Module not set!!");
			TextInfoList textSet = ModuleIndexer.getTextSet();
			if (textSet.count()>0) {
				
				// find "Andaktsbok/Datotekst"
				for (int i=0; i<ModuleIndexer.getTextSet().count(); i++) {
					IndexedModule m = (IndexedModule) ModuleIndexer.getTextSet().getItem(i);
					for (String alias : m.aliases) {
						if (alias!=null) {
							if ("Andaktsbok/Datotekst".equalsIgnoreCase(alias.trim())) {
								LOG.info("Using module (originally not set): " + m);
								module = m;
								break;
							}
						}
					}
				}
			}
			
		} else {
			LOG.info("Using module: " + module);
		}
		
	    for (int i=0; i<appWidgetIds.length; i++) {
	        int appWidgetId = appWidgetIds[i];

	        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
	        // One update call may carry ids for other providers.
	        if (!"no.veldatro.db.widget.TodaysDevotionalWidget".equals(info.provider.getClassName()))
	        	continue;
	        
	        LOG.info("TDS I updating " + appWidgetId);
	        
	        LOG.info("updateAppWidget " + appWidgetId + " " + module + " " + context.getPackageName());

			AppWidgetProviderInfo info2 = appWidgetManager.getAppWidgetInfo(appWidgetId);
			LOG.info(context.getPackageName());
			LOG.info(info2.provider.getPackageName());
	        
	        RemoteViews views = new RemoteViews(info2.provider.getPackageName(), 
	                R.layout.devotional_widget);

	        
	        // set displayed data for this widget
	        WidgetContent content = new WidgetContent();
	        content.text = "";
	        content.title = "";
	        content.page = 1;
	        
	        DocumentModel document = null;
	        try {
	        	// An IOException from opening or reading turns this widget into the error label. document
	        	// is closed in finally, releasing its pooled files. No devotional text installed
	        	// shows the error label too.
	        	if (module == null)
	        		throw new IOException("No devotional module");
	        	DictionaryLoader loader = PoolManager.openReader(module);
	        	document = new DocumentModel(loader, module);
	        
				// get the page for the device date
				int page = AppContext.pageForToday(document);
	            content.page = page;

	            // Get the paragraph index for the page.
	            ParagraphIndex paraIndex = new ParagraphIndex(document.pageFile);
	            // Null when the module has no page file.
	            content.title = paraIndex.textAt(page);
	            
	            // Get the range
	            int startOffsetIndex = paraIndex.findOffsetIndex(page);
	            int startOffset = page;
	            int endOffsetIndex = -1;
	            int endOffset = -1;
	            int size = 0;
	        	int[] offsets = paraIndex.offsets; 
	        	if (offsets!=null)
	        		size = paraIndex.file.header.wordCount;
	        		
	            
	            endOffsetIndex = startOffsetIndex + 1;
	            
	            if (size > endOffsetIndex) {
	            	// The next header ends this entry
	            	if (offsets!=null && offsets.length>endOffsetIndex)
	            		endOffset = offsets[endOffsetIndex];
	            	else
	            		endOffset = 0;
	            }
	            else {
	            	endOffsetIndex = -1;
	            }
	            
	            if (endOffset==-1) {
	            	endOffset = startOffset + 5;
	            	
	            	// Make sure we are not outside the document
	            	endOffset = Math.min(endOffset, loader.info.stats.paragraphCount);
	            }
	            
	            /*
	             * Read the text
	             */
	            StringBuilder text = new StringBuilder();
	            Cursor cursor = loader.createView();
	            LOG.info("Reading devotional text: "
						+ "para=" + page + "..." + endOffset
						+ ", hdr=" + startOffsetIndex + "..." + endOffsetIndex);
	            // Reading starts after the page paragraph itself, and endOffset is excluded: a page
	            // at 15 with the next header at 30 reads 16 to 29. content.page was copied before
	            // this increment.
	            for (int para = ++page; para < endOffset; para++) {
					cursor.seek(para);
					text.append(cursor.getText());
					text.append("\n");
				}
	            // Longer text is cut to 200 characters plus "...", so 250 characters become 203.
	            content.text = text.length()> 200 ? text.substring(0, 200) + "..." : text.toString();
				
			}
	        catch (IOException e1) {
	        	// A null content shows "-- error --" and leaves the title view unchanged.
	        	content = null;
			}
			finally {
				if (document!=null)
					document.close();
			}

	        if (content==null) {
	        	views.setTextViewText(R.id.devotionalLabel, "-- error --");
	        }
	        else {
		        // Set the text
		        views.setTextViewText(R.id.devotionalLabel, content.text);
		        views.setTextViewText(R.id.devotionalTitle, content.title);
		        
		        // Register an onClickListener
		        Intent dailyIntent = new Intent("com.example.db.widget.OPENAPP", 
		        		Uri.parse("a1://dbwidgetapp/devotional/" + module.getUpperFileName()), 
		        		context, TodaysDevotionalWidget.class);
		        // Targets the hosting provider explicitly, replacing the class given to the
		        // constructor.
		        dailyIntent.setComponent(info2.provider);
		        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		        dailyIntent.putExtra("org.example.db.mobile.DEVOTIONAL_LOOKUP", module.getUpperFileName());

		        // PendingIntents that differ only in extras count as equal, so each widget's id is
		        // its request code, and a second widget on the same module keeps its own extras.
		        views.setOnClickPendingIntent(R.id.devotionalHdr, PendingIntent.getBroadcast(context, appWidgetId, dailyIntent, PendingIntent.FLAG_IMMUTABLE));
		        views.setOnClickPendingIntent(R.id.devotionalTitle, PendingIntent.getBroadcast(context, appWidgetId, dailyIntent, PendingIntent.FLAG_IMMUTABLE));
		        
	        }
	        
            // Sent even on error so the widget shows the error label.
            appWidgetManager.updateAppWidget(appWidgetId, views);
	    }

	}
}
