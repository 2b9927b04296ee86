/*
 * Covers ModuleIndexer from end to end over the modules that TestModules writes into a folder. It
 * checks folder discovery, the index phases reported during a build, the Bible, text and
 * cross-reference sets, and reuse of the cached index while file times stay the same. It also
 * checks settings saved to and reloaded from the MBConfig preferences, cross-links between verses
 * and modules, and underlines read from the writable folder. TestModules.index drives each
 * reindex, and later assertions read the static sets it rebuilds, so each test must call index
 * again after changing files or settings.
 */
package app.module.index;

import static app.TestModules.GEN_1_1;
import static app.TestModules.GEN_1_2;
import static app.TestModules.JOH_1_1;
import static app.TestModules.JOH_3_16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.TestModules;
import app.bible.core.ui.settings.ColorSetup;
import app.bible.index.TextStore;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.dict.format.Bitmap;
import app.model.DocumentModel;
import app.pool.PoolManager;
import app.scan.AppContext;
import app.storage.BibleFolderFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleIndexerTest {
	File folder;

	@Before
	public void writeModules() throws IOException {
		folder = TestModules.folder();
		TestModules.write(folder);
	}

	@Test
	public void findsTheFolderAndIndexesBiblesTextsAndCrossReferences() throws IOException {
		// A .DAT file that is not listed in bibles.txt is skipped by the indexer, so findModule
		// later returns null for it.
		new File(folder, "NB88.DAT").createNewFile(); // not in bibles.txt
		List<String> phases = new ArrayList<>();
		TestModules.index();
		assertEquals(folder.getCanonicalFile(), BibleFolderFinder.getSearchPaths()[0]);
		assertEquals(folder.getCanonicalFile(), BibleFolderFinder.getWritableDir());

		// Clearing bibleSet makes buildIndex run all of its phases again rather than reuse the set
		// loaded by index.
		ModuleIndexer.bibleSet = null;
		ModuleIndexer.buildIndex((phase, percent) -> phases.add(phase + ":" + percent));
		// Each entry is "phase:percent" as reported to the callback, and the last phase ends at
		// 100.
		assertEquals("[0:0, 1:0, 1:0, 2:0, 2:0, 3:0, 3:0, 3:100]", phases.toString());
		assertEquals(1, ModuleIndexer.getBibleSet().count());
		IndexedModule bible = (IndexedModule) ModuleIndexer.getBibleSet().findByName("DNB78BOK.DAT");
		assertEquals("Bibelen 1978", bible.getTitle());
		assertEquals("Norske bibler", bible.languageName);

		IndexedModule text = (IndexedModule) ModuleIndexer.getTextSet().getItem(0);
		assertEquals("Bibelmix", text.getTitle());
		assertArrayEquals(new String[] { "BIBELSKE STUDIER" }, text.aliases);
		assertEquals("BIBELMIX.KOM", text.indexFile.getName());
		assertEquals("BIBELMIX.KIM", text.dataFile.getName());
		assertEquals("BIBELMIX.KHM", text.tempFile.getName());
		assertEquals("BIBELMIX.KMM", text.auxFile.getName());
		// Each companion file of the text is found by its base name with a different extension.
		assertEquals("BIBELMIX.inf", text.backupFile.getName());
		assertTrue(text.textBuffer.contains(JOH_3_16));
		assertEquals("KRYSSREF.XRF", ModuleIndexer.xrefSet.getItem(0).getUpperFileName());

		assertEquals(bible, AppContext.findModule("DNB78BOK.DAT", false, true));
		assertEquals(text, AppContext.findModule("BIBELMIX.KXM", false, true));
		assertNull(AppContext.findModule("NB88.DAT", false, true));
	}

	@Test
	public void reusesTheCachedIndexWhileFilesAreUnchanged() throws IOException {
		TestModules.index();
		Context ctx = AppContext.context;
		assertTrue(new File(ctx.getCacheDir(), "dbj_files.bin").exists());
		assertTrue(new File(ctx.getCacheDir(), "dbj_cache.bin").exists());
		File file = new File(folder, "BIBELMIX.KXM");
		long modified = file.lastModified();
		// Rewrites the module with a new title but then restores the old modification time, so the
		// cache cannot notice the change.
		new app.dict.format.ModuleWriter("Bibelmax").write(file, 0, "01 Skapelsen", "Gud skapte himmelen, les ^1Mo 1,1^B 1Mo 1,1^.",
				"02 Hvor finner jeg ...?", "Gud <b>elsket</b> verden.");
		file.setLastModified(modified);

		TestModules.index();
		ModuleRecord cached = ModuleIndexer.getTextSet().getItem(0);
		assertEquals("Bibelmix", cached.getTitle());
		assertTrue(cached.label.startsWith("Bibelmix"));
		// The cached record still carries the verse references of the old contents.
		assertTrue(((IndexedModule) cached).textBuffer.contains(GEN_1_1));

		// Moving the time forward by two seconds is enough for the next index to reread the file
		// and pick up "Bibelmax".
		file.setLastModified(modified + 2000);
		TestModules.index();
		assertEquals("Bibelmax", ModuleIndexer.getTextSet().getItem(0).getTitle());
	}

	@Test
	public void settingsPersistInMBConfig() {
		Context ctx = TestModules.index();
		// With no saved MBConfig, the first index counts as a first start and selects the only
		// Bible.
		assertTrue(AppSettings.firstStart);
		ModuleRecord bible = ModuleIndexer.getBibleSet().getItem(0);
		assertEquals(bible, ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue());
		ModuleSetting.MODULES_TEXT_SELECTED.value = ModuleIndexer.getTextSet().getItem(0);
		ModuleSetting.MODULES_XREF_SELECTED.value = ModuleIndexer.xrefSet.getItem(0);
		ModuleSetting.MODULES_BIBLE_DEFAULT.value = bible;
		ModuleSetting.TEXT_SIZE.value = "150";
		ModuleSetting.COLOR_SETUP.value = ColorSetup.WHITE_ON_BLACK;
		ModuleSetting.ALWAYS_START_WITH_BIBLE.value = true;
		AppSettings.lastPositions.setPosition("bib", JOH_1_1);
		Bookmark mark = new Bookmark();
		mark.name = "BIBLE";
		mark.position = GEN_1_2;
		mark.date = new Date(1000);
		AppSettings.bookmarkStore.bookmarks.put("BIBLE", mark);
		AppSettings.favorites.setFavorite(bible, true);
		AppSettings.favorites.recents.add("BIBELMIX.KXM");
		// Values are written under keys named after the settings, and modules are stored by
		// upper-case file name.
		AppSettings.save(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences("MBConfig", 0);
		assertEquals("DNB78BOK.DAT", prefs.getString("modules.bible.default", null));
		assertEquals("KRYSSREF.XRF", prefs.getString("modules.xref.selected2", null));
		TestModules.index();
		// After reindexing from the saved preferences the start is no longer a first one, and
		// every value set above comes back.
		assertFalse(AppSettings.firstStart);
		assertEquals("BIBELMIX.KXM", ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue().getUpperFileName());
		assertEquals("KRYSSREF.XRF", ModuleSetting.MODULES_XREF_SELECTED.getModuleValue().getUpperFileName());
		assertEquals(bible, ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue());
		assertEquals(bible, ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue());
		assertEquals("150", ModuleSetting.TEXT_SIZE.getStringValue());
		// Font face and screen orientation were never set, so these are the values they read back
		// after the reload.
		assertEquals("Serif", ModuleSetting.FONT_FACE.getStringValue());
		assertEquals(ColorSetup.WHITE_ON_BLACK, ModuleSetting.COLOR_SETUP.getColors());
		assertTrue(ModuleSetting.ALWAYS_START_WITH_BIBLE.getBooleanValue());
		assertEquals(-1, ModuleSetting.UI_SCREEN_ORIENTATION.getInt());
		assertEquals(JOH_1_1, AppSettings.lastPositions.positions.get(AppSettings.lastPositions.indexOf("bib")));
		assertEquals(GEN_1_2, ((Bookmark) AppSettings.bookmarkStore.bookmarks.get("BIBLE")).position);
		assertEquals(List.of(bible), AppSettings.favorites.getFavorites());
		assertEquals(List.of(ModuleIndexer.getTextSet().getItem(0)), AppSettings.favorites.getRecents());
	}

	@Test
	public void linksVersesBetweenModules() {
		TestModules.index();
		TextStore store = (TextStore) TextStore.getInstance();
		// The cross-reference bitmap for Genesis 1:1 holds exactly one verse, John 1:1.
		Bitmap xrefs = store.readXrfBitmap(ModuleIndexer.xrefSet.getItem(0), GEN_1_1);
		assertTrue(xrefs.contains(JOH_1_1));
		assertEquals(1, xrefs.count);
		ModuleRecord text = ModuleIndexer.getTextSet().getItem(0);
		// Only the text module flags John 3:16, and no module flags Genesis 1:2.
		assertArrayEquals(new ModuleRecord[] { text }, store.findTextsWithFlag(JOH_3_16));
		assertEquals(0, store.findTextsWithFlag(GEN_1_2).length);

		DocumentModel model = new DocumentModel(PoolManager.openReader(text), text);
		Bitmap cited = store.readKimBitmap(model, 3);
		assertTrue(cited.contains(JOH_3_16));
		assertEquals(1, cited.count);
		assertTrue(store.hasTransition(model, 1));
		assertFalse(store.hasTransition(model, 2));
		// The model is closed before the next one is opened over the same pool.
		model.close();
		ModuleRecord bible = ModuleIndexer.getBibleSet().getItem(0);
		model = new DocumentModel(PoolManager.openReader(bible), bible);
		// A Bible module has no verse links of its own, so the lookup gives an empty bitmap.
		assertEquals(0, store.readKimBitmap(model, GEN_1_1).count);
		model.close();
	}

	@Test
	public void underlinesAreReadFromTheWritableFolder() throws IOException {
		TestModules.index();
		UnderlineStore store = UnderlineStore.getInstance();
		// The underline file lives in the writable folder found by the index, not in the app's
		// cache folder.
		assertEquals(new File(folder.getCanonicalFile(), "underlne.hmp"), store.file);
		assertEquals(0, store.underlines.count);
		store.underlines.set(GEN_1_2, true);
		try (FileOutputStream out = new FileOutputStream(store.file)) {
			// The raw bitmap bytes are the file format, so writing bits directly is enough for the
			// next index to read them back.
			out.write(store.underlines.bits);
		}

		TestModules.index();
		Bitmap underlines = UnderlineStore.getInstance().underlines;
		assertTrue(underlines.contains(GEN_1_2));
		assertEquals(1, underlines.count);
	}
}
