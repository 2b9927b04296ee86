/*
 * Fills each verse-of-the-day widget with a random verse from a verse list file, read from the
 * chosen Bible module. updateWidgets picks the module, finds the list file in the search folders,
 * draws random topics until one passes the check, reads its verses through extractVerse and
 * stripTags and formats a reference. It then sets the labels and two click targets. The pooled
 * reader and the list are freed after each widget, and any failure shows an error label.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import app.bible.settings.ModuleSetting;
import app.dict.format.Bitmap;
import app.dict.format.TextBuffer;
import app.dict.format.DictionaryLoader;
import app.dict.format.TopicList;
import app.dict.format.Cursor;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.pool.PoolManager;
import app.storage.BibleFolderFinder;
import app.scan.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Logger;

import no.veldatro.db.widget.VerseOfTheDayWidget;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Updates the verse of the day widgets with a random verse.
 * 
 */
public class VerseOfTheDayWidgetUpdater {

    public static Logger LOG = Logger.getLogger(VerseOfTheDayWidgetUpdater.class.getName());

	/**
	 * Reads every verse set in b as plain text, one per line, and trims the result; an IOException
	 * gives null.
	 */
	public static String extractVerse(DictionaryLoader loader, Bitmap b) {
		try {
			Cursor cursor = loader.createView();
			cursor.formatted=false;
			
			StringBuffer sb = new StringBuffer();
			
			int verseId = b.first();
			// b.next is given the id after the current one, so each set verse is read once in
			// rising order until -1 ends the loop.
			while (verseId!=-1) {

				cursor.seek(verseId);
				sb.append(stripTags(cursor));
				sb.append("\n");

				// next verse
				verseId = b.next(++verseId);
			}
			
			return sb.toString().trim();
		}
		catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Removes spans from the first '<' to the next '>' and then from the first '[' to the next
	 * ']', rescanning from the start each time. For example, "Jesus<i>wept</i>[12]" becomes
	 * "Jesuswept". An opener with no closer after it stops that pass and is left in the text.
	 */
	public static String stripTags(Cursor cursor) {
		
		String text = cursor.getText();

		// remove html tags
		int j = text.indexOf('<');
		while (j != -1) {
			if (text.indexOf('>', j) == -1)
				break;
			text = text.substring(0, j) + text.substring(text.indexOf('>', j) + 1);
			j = text.indexOf('<');
		}

		// remove [] markup
		j = text.indexOf('[');
		while (j != -1) {
			if (text.indexOf(']', j) == -1)
				break;
			text = text.substring(0, j) + text.substring(text.indexOf(']', j) + 1);
			j = text.indexOf('[');
		}

		return text;
	}
	
	/**
	 * Created on first use and shared by all later updates.
	 */
	public static Random random = null;

	public static void updateWidgets( final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		LOG.info("VDS I updating " + Arrays.toString(appWidgetIds));
		
		/*
		 * Set up the application context.
		 */
		AppContext.init(context, true, false);

		/*
		 * Find the module to use.
		 */
		ModuleRecord module = ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue();
		
		// The module falls back from the default Bible to the last used one and then to the first
		// installed Bible, and stays null if none exist.
		if (module==null)	
			module = ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue();
		
		if (module==null && ModuleIndexer.getBibleSet().count() > 0)
			module = ModuleIndexer.getBibleSet().first();
		
	    for (int i=0; i<appWidgetIds.length; i++) {
	        int appWidgetId = appWidgetIds[i];

	        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
	        
	        // An update can list ids of other widget kinds, and these are skipped.
	        if (!"no.veldatro.db.widget.VerseOfTheDayWidget".equals(info.provider.getClassName()))
	        	continue;
	        
	        LOG.info("VDS I updating " + appWidgetId);
	        
	        String packageName = context.getPackageName();
	        RemoteViews rv = new RemoteViews(packageName, R.layout.verseoftheday_widget);

	        VerseEntry entry = null;
	        
	        /*
	         * Pick a random verse from the manna file
	         */
	        if (random==null)
	        	random = new Random();
	        
	        File mannakornFile = null;
	        // The first search folder holding the file wins.
	        File searchPaths[] = BibleFolderFinder.getSearchPaths();
			for (File parentFolder : searchPaths) {
				File candidate = new File(parentFolder, "TEMMANNA.TEM");
				if (candidate.exists()) {
					mannakornFile = candidate;
					break;
				}
			}

			if (mannakornFile==null) {
				LOG.warning("Could not find mannakorn file");
			}
			else if (module!=null) {
				TopicList mannakornList = null;
				DictionaryLoader loader = null;
				try {
					mannakornList = new TopicList(mannakornFile.getAbsolutePath());
					loader = PoolManager.openReader(module);
					mannakornList.open(5);

					int attempts=0;
					// Each pass draws a topic and counts it, and the 34th draw breaks before the
					// check. So at most 33 candidates are tested, after which entry stays null and
					// the error label shows.
					while (true) {
						int p = random.nextInt(mannakornList.header.wordCount);
						
						Bitmap b = new Bitmap();
						mannakornList.displayTopic(p, b);
						
						attempts++;
						if (attempts > 33) 
							break;
						
						// validate within this module
						if (b.first() < loader.info.stats.verseCount)
							continue;
						
						String text = extractVerse(loader, b);
						// A read failure ends the search with no entry.
						if (text==null)
							break;
						
						TextBuffer reference = new TextBuffer();
						reference.selectVerse(b.first());
						String bcv = reference.format(96);
						entry = new VerseEntry(text, bcv, b.first());
						break;
					}
					
					
				}
				catch (IOException e) {
				}
				finally {
					// Both are freed whether a verse was found, rejected or an IOException
					// occurred.
					if (mannakornList!=null)
						mannakornList.reset();
					if (loader!=null)
						PoolManager.release(loader);
				}
			}
	        
	        // No list file, no module or no accepted verse all lead here.
	        if (entry==null) {
	        	rv.setTextViewText(R.id.verseOfTheDayLabel, "-- error --");
	        }
	        else {
		        // Set the text
	        	rv.setTextViewText(R.id.verseOfTheDayLabel, entry.text);
	        	rv.setTextViewText(R.id.verseOfTheDayBCV, entry.reference);
	        	
	        	int verseId = entry.verseId;
	        	
		        // Register an onClickListener
		        Intent dailyRefresh = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 
		        		Uri.fromParts("dbwidget", "refresh", "foo"), 
		        		context, VerseOfTheDayWidget.class);
		        // This replaces the URI given in the constructor. Because the data differs per
		        // widget, refresh intents with the shared request code 0 stay separate
		        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras.
		        dailyRefresh.setData(Uri.withAppendedPath(Uri.parse("a1://dbwidget/id/"), String.valueOf(appWidgetId)));
		        dailyRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });

		        PendingIntent dailyRefreshPendingIntent = PendingIntent.getBroadcast(context, 0, dailyRefresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		        rv.setOnClickPendingIntent(R.id.verseOfTheDayRefresh, dailyRefreshPendingIntent);

		        // The data URI carries the verse id, so lookups for different verses give separate
		        // PendingIntents despite request code 0.
		        Intent lookupIntent = new Intent("com.example.db.widget.OPENAPP", 
		        		Uri.parse("a1://dbwidgetapp/id/" + verseId), context, VerseOfTheDayWidget.class);
		        lookupIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		        lookupIntent.putExtra("org.example.db.mobile.VERSE_LOOKUP", verseId);

		        rv.setOnClickPendingIntent(R.id.verseOfTheDayHdr, PendingIntent.getBroadcast(context, 0, lookupIntent, PendingIntent.FLAG_IMMUTABLE));		        
		        rv.setOnClickPendingIntent(R.id.verseOfTheDayBCV, PendingIntent.getBroadcast(context, 0, lookupIntent, PendingIntent.FLAG_IMMUTABLE));		        
	        }
	        
            appWidgetManager.updateAppWidget(appWidgetId, rv);
	    }
	}

}
