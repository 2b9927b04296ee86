/*
 * Keeps the process-wide application Context in static state and readies the module index when the
 * splash screen never ran, then offers lookups over what that loading produces. findModule
 * searches the Bible set and then the text set of ModuleIndexer by file name. pageForToday maps
 * today's calendar date to a section of a dated text's page file. init is synchronized, so
 * concurrent callers in one process do not run the loading twice.
 */
package app.scan;

import android.content.Context;

import app.bible.settings.AppSettings;
import app.dict.format.TextBuffer;
import app.model.DocumentModel;
import app.model.index.ParagraphIndex;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.module.index.SilentProgress;
import app.ui.AssetLoader;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

/** Holds reference to application context 
 */
public final class AppContext {
	public static Logger logger = Logger.getLogger(AppContext.class.getName());
	/** Keep a pointer to our application context.
	 */
	public static Context context;

	public static Context getContext() {
		return context;
	}

	/**
	 * Readies a process in which the splash screen never ran, such as a widget's, as far as the
	 * caller needs: bookNames for verse references; texts when the caller reads the text set, which
	 * isInitialized does not cover. Settings, the module lists and the index are loaded the way the
	 * splash loads them, then the settings again so that module settings find their modules.
	 * What the splash or an earlier call did is not done again.
	 */
	public static synchronized void init(Context ctx, boolean bookNames, boolean texts) {
		// The first context passed in is kept, and later calls never replace it.
		if (context == null)
			context = ctx;
		// A null first entry in bookNamesM is taken to mean the book names were never loaded.
		if (bookNames && TextBuffer.bookNamesM[0] == null)
			AssetLoader.loadBookNames(ctx.getResources());
		// && binds tighter than ||, so the full load runs when the index is not initialized, or
		// when the caller asks for texts and textSet is still null.
		if (!ModuleIndexer.isInitialized() || texts && ModuleIndexer.textSet == null) {
			// The order matters: the index is built only after the Bibles and cross-references are
			// loaded, and modules are loaded after the index.
			AppSettings.load(ctx);
			AssetLoader.loadBibles(ctx);
			AssetLoader.loadXrefs(ctx);
			ModuleIndexer.buildIndex(new SilentProgress());
			AssetLoader.loadModules(ctx);
		}
	}

	/**
	 * Finds a module of the index by upper-case file name: the Bible set first, then the text set.
	 * Returns null when neither holds it, logging that when logMissing is set.
	 */
	public static ModuleRecord findModule(String upperFileName, boolean logMissing, boolean alsoTexts) {
		// The Bible set is searched first, so a name present in both sets returns the Bible
		// record.
		ModuleRecord rec = ModuleIndexer.getBibleSet().findByName(upperFileName);
		if (rec == null && alsoTexts) {
			rec = ModuleIndexer.getTextSet().findByName(upperFileName);
		}
		if (rec == null && logMissing) {
			logger.warning("Module not found: " + upperFileName);
		}
		return rec;
	}

	/**
	 * The first paragraph of today's entry in a dated text, whose page file holds one section per
	 * day of a leap year: 1 January is section 0, 29 February section 59, 31 December section 365.
	 */
	public static int pageForToday(DocumentModel model) {
		Calendar today = Calendar.getInstance();
		// Year 2000 is a leap year, so DAY_OF_YEAR counts 29 February for every date. For example,
		// 1 March gives day 61 and section 60 in any year, so the sections after February do not
		// shift in common years.
		Calendar day = new GregorianCalendar(2000, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// The day of the year starts at one, so it is shifted down by one to pick the section
		// offset.
		return new ParagraphIndex(model.pageFile).offsets[day.get(Calendar.DAY_OF_YEAR) - 1];
	}

	/**
	 * The licence name or code as ModuleDownloader brands it into installed module files: the text
	 * as it is. The licence scheme's own encoding is not part of this source; nothing reads the
	 * brand back, and it takes part in no check.
	 */
	public static String encode(String text) {
		return text;
	}
}
