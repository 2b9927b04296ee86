/*
 * Startup helpers that fill static state held by other classes. They unpack the bundled assets
 * into the writable Bible folder once per process. They split the book-name resource strings into
 * the TextBuffer name arrays and read the bibles.txt and xrefs.txt allow-lists into
 * BibleFileFinder and AllowedFilesLocator. They also load the underline bitmap into the
 * UnderlineStore singleton. Each method works on its own, so callers choose the order.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.bible.index.AllowedFilesLocator;
import app.bible.index.BibleFileFinder;
import app.bible.settings.AppSettings;
import app.bible.settings.UnderlineStore;
import app.dict.format.Bitmap;
import app.dict.format.TextBuffer;
import app.storage.BibleFolderFinder;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class AssetLoader {
	public static Logger log = Logger.getLogger(AssetLoader.class.getName());

	public static boolean initialized = false;
	/**
	 * Set only after every asset is unpacked and .nomedia exists; an IOException leaves it false,
	 * so a later call tries the whole unpack again.
	 */
	public static boolean assetsUnpacked = false;

	public static void unpackAssets(AssetManager assets, Resources res) {
		if (!assetsUnpacked) {
			File baseDir;
			AssetUnpacker.log.info("checking if assets are unpacked");
			try {
				baseDir = BibleFolderFinder.getWritableDir();
				List<AssetEntry> assetEntries = AssetUnpacker.listAssets(assets);
				for (AssetEntry assetEntry : assetEntries) {
					AssetUnpacker.unpackAsset(assets, assetEntry.path, assetEntry.name, -1, assetEntry.size, baseDir);
				}
				// An empty .nomedia file tells Android's media scanner to skip this folder.
				File nomediaFile = new File(baseDir, ".nomedia");
				if (!nomediaFile.exists()) {
					if (!nomediaFile.createNewFile()) {
						AssetUnpacker.log.warning("Could not create " + nomediaFile);
					}
				}
				AssetUnpacker.log.info("checking if assets are unpacked - complete");
			} catch (IOException e) {
				e.printStackTrace();
				// Wrapped as unchecked so callers need not declare IOException; assetsUnpacked
				// stays false.
				throw new RuntimeException("unpack failed: " + e, e);
			}
			assetsUnpacked = true;
		}
	}

	/**
	 * Each resource string is a ';'-separated list, and segment n goes to index n of the matching
	 * array, e.g. "Gen;Exod" gives [0]="Gen", [1]="Exod". A trailing ';' adds no empty entry
	 * because the loop stops when p reaches len, but ";;" inside yields "". More names than an
	 * array holds throws ArrayIndexOutOfBoundsException.
	 */
	public static void loadBookNames(Resources res) {
		String bookNamesL = res.getString(R.string.booknamesl);
		String bookNamesM = res.getString(R.string.booknamesm);
		String bookNamesS = res.getString(R.string.booknamess);
		new TextBuffer();
		int p, q, i;

		i = 0;
		p = 0;
		int len = bookNamesL.length();
		while (p < len) {
			q = bookNamesL.indexOf(';', p);
			// With no ';' left, the rest of the string up to its end is the last name.
			if (q == -1)
				q = len;
			TextBuffer.bookNamesL[i++] = bookNamesL.substring(p, q);
			p = q + 1;
		}
		i = 0;
		p = 0;
		len = bookNamesM.length();
		while (p < len) {
			q = bookNamesM.indexOf(';', p);
			if (q == -1)
				q = len;
			TextBuffer.bookNamesM[i++] = bookNamesM.substring(p, q);
			p = q + 1;
		}
		i = 0;
		p = 0;
		len = bookNamesS.length();
		while (p < len) {
			q = bookNamesS.indexOf(';', p);
			if (q == -1)
				q = len;
			TextBuffer.bookNamesS[i++] = bookNamesS.substring(p, q);
			p = q + 1;
		}
	}

	/**
	 * Reads bibles.txt from the app assets. The new list is installed in BibleFileFinder before
	 * reading, so a failure partway leaves the names read so far in place.
	 */
	public static void loadBibles(Context ctx) {
		List<String> allowedNames = new ArrayList<>();
		BibleFileFinder.allowedNames = allowedNames;
		try {
			InputStream is = ctx.getResources().getAssets().open("bibles.txt");
			if (is == null)
				throw new RuntimeException("bibles.txt not found");
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
			String line;
			while ((line = in.readLine()) != null) {
				// Text from '#' on is a comment, so "  abc,def # note" becomes "abc,def" after
				// trim; blank lines are skipped.
				if (line.indexOf('#') != -1)
					line = line.substring(0, line.indexOf('#'));
				line = line.trim();
				if (line.length() == 0)
					continue;
				// Each remaining line must contain a comma; one bad line fails the whole load.
				if (line.indexOf(',') == -1)
					throw new RuntimeException("bibles.txt invalid content");
				allowedNames.add(line);
			}
			in.close();
			if (BibleFileFinder.logger.isLoggable(Level.FINER))
				BibleFileFinder.logger.finer("List of allowed filenames: " + Arrays.toString(allowedNames.toArray()));
		} catch (Exception e) {
			// Every failure here, including the format check above, ends up wrapped in this one
			// RuntimeException.
			throw new RuntimeException("bibles.txt read error", e);
		}
	}

	/**
	 * Same line format and comment rules as loadBibles, but it reads xrefs.txt and fills
	 * AllowedFilesLocator.allowedNames.
	 */
	public static void loadXrefs(Context ctx) {
		List<String> allowedNames = new ArrayList<>();
		AllowedFilesLocator.allowedNames = allowedNames;
		try {
			InputStream is = ctx.getAssets().open("xrefs.txt");
			if (is == null)
				throw new RuntimeException("xrefs.txt not found");
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
			String line;
			while ((line = in.readLine()) != null) {
				if (line.indexOf('#') != -1)
					line = line.substring(0, line.indexOf('#'));
				line = line.trim();
				if (line.length() == 0)
					continue;
				if (line.indexOf(',') == -1)
					throw new RuntimeException("bibles.txt invalid content");
				allowedNames.add(line);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("bibles.txt read error", e);
		}
	}

	/**
	 * Loads the settings, then reads the whole underline file into a byte array and wraps it in a
	 * Bitmap. Whether the read succeeds or fails, UnderlineStore.status holds a human-readable
	 * result.
	 */
	public static void loadModules(Context ctx) {
		AppSettings.load(ctx);
		UnderlineStore ustore = UnderlineStore.getInstance();
		// Cleared first so the fallback at the end can tell whether this load produced a bitmap.
		ustore.underlines = null;
		InputStream fin = null;
		try {
			long t0 = System.currentTimeMillis();
			fin = new BufferedInputStream(new FileInputStream(ustore.file), 8192);
			int len = (int) ustore.file.length();
			byte[] buf = new byte[len];
			fin.read(buf);
			ustore.underlines = new Bitmap(buf, len, 31168, false, 0, 0, 31168, 0, 0);
			long t1 = System.currentTimeMillis();
			long t = t1 - t0;
			UnderlineStore.status = ustore.file + " loaded, " + t + " ms";
		} catch (FileNotFoundException fnfe) {
			UnderlineStore.status = ustore.file + " not found";
			UnderlineStore.logger.info("File not found: " + ustore.file);
		} catch (RuntimeException e) {
			UnderlineStore.status = ustore.file + " not found";
			throw e;
		} catch (IOException e) {
			// Other read errors are logged as a warning, and loading goes on with an empty bitmap.
			UnderlineStore.logger.log(Level.WARNING, "load failed", e);
			UnderlineStore.status = ustore.file + " load error: " + e;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e2) {
					UnderlineStore.logger.warning("close failed");
				}
			}
		}
		// Create empty bitmap on error
		if (ustore.underlines == null) {
			// Same 31168 size as the loaded case, so later lookups such as contains() never meet a
			// null bitmap.
			ustore.underlines = new Bitmap(31168);
		}
	}

	public static void markInitialized() {
		if (!initialized) {
			initialized = true;
		}
	}

	/**
	 * Reads the default font-size dimension, discarding the result, and loads the settings.
	 */
	public static void initResources(Context ctx) {
		Resources res = ctx.getResources();
		res.getDimensionPixelSize(R.dimen.pref_fontsize_def);
		AppSettings.load(ctx);
	}

	/**
	 * Logs each search path and the writable folder at info level.
	 */
	public static void logInstallPaths() {
		log.info("Install paths:");
		for (File dir : BibleFolderFinder.getSearchPaths()) {
			log.info(" * " + dir.getAbsolutePath());
		}
		log.info("writable: " + BibleFolderFinder.getWritableDir());
	}
}
