/*
 * Builds a small module folder with ModuleWriter and clears the app's static state so that a
 * launch behaves like a new process. write lays down a Bible, a text module with its topic lists
 * and a cross-reference list, all keyed by the verse ids that verse computes. reset runs between
 * writing and launching, and index repeats the splash screen's loading steps on top of it.
 */
package app;

import android.content.Context;
import android.os.Environment;

import app.bible.index.TextStore;
import app.bible.settings.AppSettings;
import app.bible.settings.BookmarkStore;
import app.bible.settings.InitialPosition;
import app.bible.settings.LastPositionStore;
import app.bible.settings.ReaderSession;
import app.bible.settings.UnderlineStore;
import app.dict.format.ModuleWriter;
import app.dict.format.TextBuffer;
import app.module.index.ModuleIndexer;
import app.module.index.QuietProgress;
import app.scan.AppContext;
import app.storage.BibleFolderFinder;
import app.storage.FavoritesStore;
import app.storage.ModuleBufferCache;
import app.ui.AssetLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The modules the tests read, written with ModuleWriter, and the start of a fresh app process.
 * <ul>
 * <li>DNB78BOK.DAT, a Bible (group "nb" of bibles.txt): Gen 1:1, Gen 1:2, Joh 1:1, Joh 3:16.</li>
 * <li>BIBELMIX.KXM, a text with .KHM (section titles at paragraphs 0 and 2), .KMM (names),
 * .KIM (Gen 1:1 and Joh 3:16 to the paragraphs on them), .KOM (paragraphs 1 and 3 to the verses
 * they cite) and .inf.</li>
 * <li>KRYSSREF.XRF, cross references between Gen 1:1 and Joh 1:1.</li>
 * </ul>
 */
public final class TestModules {
	/**
	 * Verse ids come from TextBuffer.select with zero-based numbers: John is book 42, and 3:16 is
	 * chapter 2, verse 15.
	 */
	public static final int GEN_1_1 = 0, GEN_1_2 = 1, JOH_1_1 = verse(42, 0, 0), JOH_3_16 = verse(42, 2, 15);

	public static int verse(int book, int chapter, int verse) {
		TextBuffer t = new TextBuffer();
		t.select(book, chapter, verse);
		return t.position;
	}

	/** "bibel" on external storage, the first folder the app looks in. */
	public static File folder() {
		File dir = new File(Environment.getExternalStorageDirectory(), "bibel");
		dir.mkdirs();
		return dir;
	}

	public static void write(File dir) throws IOException {
		// The lowest key is 0, so the Bible covers every paragraph from 0 to 31167, empty where no
		// text is given.
		new ModuleWriter("Bibelen 1978").bible(new File(dir, "DNB78BOK.DAT"), Map.of(
				GEN_1_1, "I begynnelsen skapte Gud himmelen og jorden.",
				GEN_1_2, "Og jorden var øde og tom.",
				JOH_1_1, "I begynnelsen var Ordet.",
				JOH_3_16, "For så har Gud elsket verden."));
		ModuleWriter text = new ModuleWriter("Bibelmix");
		text.bookClass = "Bibelske studier";
		// Text paragraphs 0 to 3: two section titles, each followed by one paragraph; paragraph 1
		// holds a link labelled "1Mo 1,1" to "B 1Mo 1,1".
		text.write(new File(dir, "BIBELMIX.KXM"), 0, "01 Skapelsen",
				"Gud skapte himmelen, les ^1Mo 1,1^B 1Mo 1,1^.", "02 Hvor finner jeg ...?",
				"Gud <b>elsket</b> verden.");
		ModuleWriter.topics(new File(dir, "BIBELMIX.KHM"), "Bibelmix",
				new String[] { "01 Skapelsen", "02 Hvor finner jeg ...?" }, new int[][] { { 0 }, { 2 } });
		// Topic i of .KMM lists paragraph i + 1.
		ModuleWriter.topics(new File(dir, "BIBELMIX.KMM"), "Bibelmix", new String[] { "Skapelsen", "02 Hvor finner jeg ...?", "Kjærlighet" },
				new int[][] { { 1 }, { 2 }, { 3 } });
		ModuleWriter.topics(new File(dir, "BIBELMIX.KIM"), "Bibelmix", null,
				verses(Map.of(GEN_1_1, new int[] { 1 }, JOH_3_16, new int[] { 3 })));
		// byKey gives .KOM four topics, one per paragraph; topics 0 and 2 are null and list
		// nothing.
		ModuleWriter.topics(new File(dir, "BIBELMIX.KOM"), "Bibelmix", null,
				ModuleWriter.byKey(Map.of(1, new int[] { GEN_1_1 }, 3, new int[] { JOH_3_16 })));
		Files.writeString(new File(dir, "BIBELMIX.inf").toPath(), "Utvalgte bibelvers.");
		ModuleWriter.topics(new File(dir, "KRYSSREF.XRF"), "Kryssreferanser", null,
				verses(Map.of(GEN_1_1, new int[] { JOH_1_1 }, JOH_1_1, new int[] { GEN_1_1 })));
	}

	/** Sets keyed by verse id, one topic for each of the 31168 verses as in a real module. */
	public static int[][] verses(Map<Integer, int[]> sets) {
		// copyOf pads with nulls, so every verse without an entry becomes an empty topic; keys of
		// 31168 or more would be cut off.
		return Arrays.copyOf(ModuleWriter.byKey(sets), 31168);
	}

	/** Forgets what a previous process kept in static state, as a new process would. */
	public static Context reset() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Module lists, folder caches and singletons are set to null, while the three AppSettings
		// stores get fresh empty objects.
		AppContext.context = ctx;
		ModuleIndexer.bibleSet = null;
		ModuleIndexer.textSet = null;
		ModuleIndexer.xrefSet = null;
		BibleFolderFinder.cachedSearchPaths = null;
		BibleFolderFinder.writableDir = null;
		ModuleBufferCache.instance = null;
		TextStore.instance = null;
		UnderlineStore.instance = null;
		InitialPosition.instance = null;
		ReaderSession.instance = null;
		AppSettings.preferences = null;
		AppSettings.lastPositions = new LastPositionStore();
		AppSettings.bookmarkStore = new BookmarkStore();
		AppSettings.favorites = new FavoritesStore();
		AssetLoader.assetsUnpacked = false;
		return ctx;
	}

	/** What the splash loader does before the main screen: settings, lists, index, underlines. */
	public static Context index() {
		Context ctx = reset();
		AssetLoader.initResources(ctx);
		AssetLoader.loadBibles(ctx);
		AssetLoader.loadXrefs(ctx);
		ModuleIndexer.buildIndex(new QuietProgress());
		AssetLoader.loadModules(ctx);
		return ctx;
	}
}
