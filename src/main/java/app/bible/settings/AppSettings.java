/*
 * Loads and saves the app's persisted settings in the private "MBConfig" preferences, and picks
 * the UI locale. load caches the preferences object and marks a first start when the font-face key
 * is absent. It then has every ModuleSetting and the three shared stores read from it. save
 * gathers every ModuleSetting and store write into one editor and commits once. Both methods
 * record timing or the exception text in a status string and rethrow failures. getLocale prefers
 * the LOCALE_OVERRIDE setting over the system locale, and setLocale applies a chosen locale to the
 * JVM default and the context's resources.
 */
package app.bible.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.storage.FavoritesStore;

import java.util.Locale;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class AppSettings {
	public static Logger logger = Logger.getLogger(AppSettings.class.getName());
	public static char quoteOpen = '\"';
	public static char quoteClose = '\"';
	public static String loadStatus = "";
	public static String saveStatus = "";
	public static boolean firstStart = false;

	public static LastPositionStore lastPositions=new LastPositionStore();
	public static BookmarkStore bookmarkStore = new BookmarkStore();
	public static FavoritesStore favorites = new FavoritesStore();
    public static SharedPreferences preferences=null;

	public static void load(Context ctx) {
        long t=System.currentTimeMillis();
		try {
		    // The preferences object is fetched once and reused by later loads, while save fetches
		    // its own each time.
		    if (preferences==null) preferences=ctx.getSharedPreferences("MBConfig", ctx.MODE_PRIVATE);
            // key of ModuleSetting.FONT_FACE
            firstStart=!(preferences.contains("text.fontface"));
            for (ModuleSetting s:ModuleSetting.values()) s.load(preferences);
			lastPositions.load(preferences);
			bookmarkStore.load(preferences);
			favorites.load(preferences);

			Resources res = ctx.getResources();
			// Only the first character of each localized quote string is kept.
			quoteOpen = res.getString(R.string.gen_lquo).charAt(0);
			quoteClose = res.getString(R.string.gen_rquo).charAt(0);

            loadStatus="loaded in "+(System.currentTimeMillis()-t)+" ms ("+preferences.getAll().size()+" objects)";
		} catch (RuntimeException ex) {
            loadStatus="load failed: "+ex;
		    // The status is set before rethrowing, so a caller that catches the exception can
		    // still show why loading failed.
		    throw ex;
		}
	}

	public static void save(Context ctx) {
        long t=System.currentTimeMillis();
		try {
		    SharedPreferences.Editor pref = ctx.getSharedPreferences("MBConfig", ctx.MODE_PRIVATE).edit();
            for (ModuleSetting s:ModuleSetting.values()) s.save(pref);
			lastPositions.save(pref);
			bookmarkStore.save(pref);
			favorites.save(pref);
			// Nothing is written before this single commit, so if a store throws, all stored
			// values stay as they were.
			pref.commit();
            saveStatus="saved in "+(System.currentTimeMillis()-t)+" ms";
		} catch (RuntimeException ex) {
			saveStatus="save failed: "+ex;
			throw ex;
		}
	}


	public static Locale getSystemLocale() {
		String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
		String country = Resources.getSystem().getConfiguration().locale.getCountry();
		java.util.Locale locale;
		// The ignore-case checks map the Norwegian code pair, e.g. language "no" with country
		// "NO", to nb_NO, while e.g. en_US passes through unchanged.
		if ("NO".equalsIgnoreCase(country) && "NO".equalsIgnoreCase(lang)) {
			locale=new java.util.Locale("nb", "NO");
			logger.info("Getting default system locale, overridden no-NO with "+locale);
		} else {
			locale = new java.util.Locale(lang, country);
			logger.info("Getting default system locale: "+locale);
		}
		return locale;		
	}
		
	public static java.util.Locale getLocale() {
		java.util.Locale newlocale;
		if (ModuleSetting.LOCALE_OVERRIDE.getStringValue() != null && ModuleSetting.LOCALE_OVERRIDE.getStringValue().length() > 0) {
			logger.info("Locale overridden to "+ModuleSetting.LOCALE_OVERRIDE.getStringValue());
			String[] tokens=ModuleSetting.LOCALE_OVERRIDE.getStringValue().split("-");

			// E.g. "nn" becomes nn_NO, "pt-BR" becomes pt_BR, and "de" becomes de with an empty
			// country.
			if (tokens.length==1
				&& ( "nb".equalsIgnoreCase(tokens[0]) || "nn".equalsIgnoreCase(tokens[0])) )
			{ newlocale=new java.util.Locale(tokens[0],"NO"); }
			else newlocale=new java.util.Locale(tokens[0],tokens.length>1?tokens[1]:"");

			logger.info("Language from config "+newlocale);
		} else {
			newlocale=getSystemLocale();
			logger.info("Language from system "+newlocale);
		}
		return newlocale;
	}
	
	public static void setLocale(Context context, Locale newlocale) {
		Locale.setDefault(newlocale);
		Configuration config = new Configuration();
		config.locale = newlocale;
		context.getResources().updateConfiguration(config,
			context.getResources().getDisplayMetrics());
	}
}
