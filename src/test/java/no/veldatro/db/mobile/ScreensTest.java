/*
 * Tests the screens the main screen starts: verse lookup, text selection, bookmarks, advanced
 * search, settings with the folder browser, help and text info. open performs a drawer item,
 * follows the host so the started activity is created, and returns the top activity. back presses
 * Back on that activity and follows, so its result reaches the main screen before the test checks
 * the module and the last script. start writes the test modules plus a bare text with no companion
 * files. Tests that change the module folder relaunch through launch, which resets the modules and
 * loads the page.
 */
package no.veldatro.db.mobile;

import static app.TestModules.GEN_1_1;
import static app.TestModules.GEN_1_2;
import static app.TestModules.JOH_3_16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.AppHost;
import app.TestModules;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;
import app.bible.settings.HistoryRecord;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.bible.core.ui.settings.ColorSetup;
import app.dict.format.ModuleWriter;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.scan.AppContext;
import app.selecttext.ui.ChildViewHolder;
import app.selecttext.ui.ListItemViewHolder;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import no.veldatro.db.mobile.config.GSModuleDialogPreference;
import no.veldatro.db.mobile.selecttext.SelectTextActivity;

import no.veldatro.db.mobile.moduleinstall.ModulePasswordInputActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The screens the main screen starts, each started from its menu item and handing its result back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })
public class ScreensTest {
	// Replaced whenever launch runs again.
	AppHost host;
	MobBibelActivity main;

	@Before
	public void start() throws IOException {
		// The extra text is written before launch so the module index includes it.
		File dir = TestModules.folder();
		TestModules.write(dir);
		// a text with no companion files (no .KHM titles)
		ModuleWriter text = new ModuleWriter("Andakter");
		text.bookClass = "Andakter";
		text.write(new File(dir, "ANDAKT.KXM"), 0, "Dag 1", "Gud er god.");
		launch();
	}

	void launch() {
		TestModules.reset();
		host = AppHost.launch(AppHost.launcher());
		main = host.main();
		// Loading the page runs the queued page calls, so js() reflects what the main screen asked
		// for.
		host.page();
	}

	/** Chooses the main screen's menu item and follows to the screen it starts. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(int item) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		// Following makes the host create the started activity, so top() returns it and not the
		// main screen.
		host.follow();
		// The cast is unchecked; a wrong T fails only where the caller uses the result.
		return (T) host.top();
	}

	/** Leaves the screen on top as Back does and hands its result to the main screen. */
	void back() {
		// Following afterwards delivers the screen's result to the main screen.
		host.top().onBackPressed();
		host.follow();
	}

	void select(String name) {
		// Selects the module through the same path the app uses, with the module being left passed
		// as the second argument.
		main.appLoader.selectModule(AppContext.findModule(name, false, true), main.bibleView.documentModel.module,
				main.bibleView);
	}

	String module() {
		return main.bibleView.documentModel.module.getUpperFileName();
	}

	String js() {
		return shadowOf(main.presenter.webView).getLastEvaluatedJavascript();
	}

	/** The intent the activity last started (taken from the host's queue). */
	static Intent started(Activity activity) {
		// Takes the oldest queued start, so successive calls read successive starts.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static void click(ListView list, int row) {
		// The row counts every visible row; in an expandable list that includes group headers and
		// expanded children.
		list.performItemClick(null, row, row);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lookupGoesToVerseUnderlinesAndTitles() {
		select("BIBELMIX.KXM");
		LookupActivity lookup = open(R.id.main_bibleverse);
		// The Bible has 39 Old Testament and 27 New Testament books.
		assertEquals(39, lookup.gtList.getCount());
		assertEquals(27, lookup.ntList.getCount());
		// NT row 3 is the fourth book, Johannes; it opens tab 4, which lists 21 chapters. Chapter
		// row 2 is chapter 3 with 36 verses, and verse row 15 is verse 16.
		click(lookup.ntList, 3);
		assertEquals(4, lookup.getTabHost().getCurrentTab());
		assertEquals(21, lookup.chapVerseList.getCount());
		click(lookup.chapVerseList, 2);
		assertEquals(36, lookup.chapVerseList.getCount());
		click(lookup.chapVerseList, 15);
		host.follow();
		assertEquals("DNB78BOK.DAT", module());
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", js());

		// An underlined verse shows up in the lookup's other list as one entry; choosing it marks
		// that verse as a single hit.
		UnderlineStore.getInstance().underlines.set(GEN_1_2, true);
		lookup = open(R.id.main_bibleverse);
		assertEquals(1, lookup.otherList.getCount());
		assertEquals(0, lookup.titleList.getCount());
		click(lookup.otherList, 0);
		host.follow();
		assertEquals(3, main.searchState.mode);
		assertEquals(1, main.bibleView.bitmap.count);
		assertEquals("IN_gotoparagraph(" + GEN_1_2 + ");", js());

		select("BIBELMIX.KXM");
		// On a text, the lookup opens on tab 3 with empty Bible lists and the text's paragraph
		// titles.
		main.startLookup(false);
		host.follow();
		lookup = (LookupActivity) host.top();
		assertEquals(3, lookup.getTabHost().getCurrentTab());
		assertEquals(0, lookup.gtList.getCount());
		assertEquals("02 Hvor finner jeg ...?", lookup.titleList.getItemAtPosition(1));
		click(lookup.titleList, 1);
		host.follow();
		assertEquals("BIBELMIX.KXM", module());
		assertEquals("IN_gotoparagraph(2);", js());

		select("ANDAKT.KXM");
		main.startLookup(false);
		host.follow();
		lookup = (LookupActivity) host.top();
		// The bare text has no titles, and leaving lookup with Back keeps it open.
		assertEquals(0, lookup.titleList.getCount());
		back();
		assertEquals("ANDAKT.KXM", module());
		main.pushHistory(-1, "GO");
	}

	@Test
	public void selectTextGroupsStarsAndOpensModulesOrTheUnlockScreen() throws IOException {
		File dir = TestModules.folder();
		// The Bible is removed and a Sámi Bible is written in its place; the relaunch rebuilds the
		// index from the changed folder.
		assertTrue(new File(dir, "DNB78BOK.DAT").delete());
		new ModuleWriter("Sámi Biibbal").bible(new File(dir, "NSAMBIB6.DAT"), Map.of(GEN_1_1, "Álggus sivdnidii Ipmil."));
		main.finish();
		host.follow();
		launch();

		SelectTextActivity select = open(R.id.main_biblemodule);
		ExpandableListAdapter bibles = select.bibleList.getExpandableListAdapter();
		// Bibles fall into two groups: the one holding the Sámi Bible, and the extra-texts group
		// whose first child is the unlock entry.
		assertEquals(2, bibles.getGroupCount());
		assertEquals("Samiske bibler", bibles.getGroup(0));
		assertEquals("Sámi Biibbal", ((ModuleRecord) bibles.getChild(0, 0)).getTitle());
		assertEquals(main.getString(R.string.gototext_extratexts_title), bibles.getGroup(1));
		assertEquals(main.getString(R.string.extratext_unlock_texts), ((ModuleRecord) bibles.getChild(1, 0)).getTitle());
		ExpandableListAdapter texts = select.textList.getExpandableListAdapter();
		assertEquals(3, texts.getGroupCount());
		assertEquals("BIBELSKE STUDIER", texts.getGroup(1));
		assertEquals("Bibelmix", ((ModuleRecord) texts.getChild(1, 0)).getTitle());

		// the star of Bibelmix in the texts tab, then in the favourites tab
		((ChildViewHolder) texts.getChildView(1, 0, false, null, select.textList).getTag()).starView.performClick();
		assertEquals(1, select.favoriteList.getCount());
		assertTrue(AppSettings.favorites.isFavorite((ModuleRecord) texts.getChild(1, 0)));
		((ListItemViewHolder) select.favoriteList.getAdapter().getView(0, null, select.favoriteList).getTag()).starView
				.performClick();
		assertFalse(AppSettings.favorites.isFavorite((ModuleRecord) texts.getChild(1, 0)));

		select.textList.expandGroup(1);
		// With only group 1 expanded, row 0 is group 0's header, row 1 is group 1's header and row
		// 2 is Bibelmix, group 1's first child.
		click(select.textList, 2);
		host.follow();
		assertEquals("BIBELMIX.KXM", module());
		// Opening a module from this screen adds a "MOD" history record.
		assertEquals("MOD", ((HistoryRecord) main.history.items.get(main.history.items.size() - 1)).type);

		select = open(R.id.main_biblemodule);
		// The module just opened heads the recents list.
		assertEquals("BIBELMIX.KXM", ((ModuleRecord) select.recentList.getItemAtPosition(0)).getUpperFileName());
		select.bibleList.expandGroup(1);
		// Row 2 here is the unlock entry; it opens the password screen and leaves the open module
		// unchanged.
		click(select.bibleList, 2);
		host.follow();
		assertTrue(host.top() instanceof ModulePasswordInputActivity);
		assertEquals("BIBELMIX.KXM", module());
	}

	@Test
	public void backAfterChoosingATextOrABookmarkReturnsInOnePress() {
		// Joh 3:16 is set first so that each Back can be checked against it.
		host.page().notifyUpdatePosition(JOH_3_16);
		SelectTextActivity select = open(R.id.main_biblemodule);
		select.textList.expandGroup(1);
		click(select.textList, 2);
		host.follow();
		assertEquals("BIBELMIX.KXM", module());
		// One Back undoes the module choice and returns to the Bible at Joh 3:16.
		main.onBackPressed();
		assertEquals("DNB78BOK.DAT", module());
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", js());

		bookmark("BIBELMIX.KXM", 3);
		open(R.id.main_bookmark);
		click(((BookmarksActivity) host.top()).bookmarksList, 0);
		host.follow();
		assertEquals("IN_gotoparagraph(3);", js());
		// Choosing a bookmark adds a history record at its paragraph, 3, so one Back returns.
		assertEquals(3, ((HistoryRecord) main.history.items.get(main.history.items.size() - 1)).paragraph);
		main.onBackPressed();
		assertEquals("DNB78BOK.DAT", module());
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", js());
	}

	void bookmark(String name, int position) {
		Bookmark b = new Bookmark();
		b.name = name;
		b.position = position;
		// A fixed date of 0 makes the expected date label computable with the same formatter.
		b.date = new Date(0);
		// Bookmarks are keyed by module file name, or "BIBLE" for the Bible, so adding one
		// replaces any bookmark under that key.
		AppSettings.bookmarkStore.bookmarks.put(name, b);
	}

	@Test
	public void bookmarksListDeleteAndChoose() {
		bookmark("BIBLE", JOH_3_16);
		bookmark("BIBELMIX.KXM", 3);
		select("BIBELMIX.KXM");
		BookmarksActivity marks = open(R.id.main_bookmark);
		String date = DateFormat.getMediumDateFormat(marks).format(new Date(0));
		assertEquals(2, marks.bookmarksList.getCount());
		// The store's order is not fixed, so the text bookmark's row is worked out from where the
		// "BIBLE" entry landed.
		int text = ((Bookmark) marks.bookmarks.get(0)).name.equals("BIBLE") ? 1 : 0;
		View row = marks.bookmarksList.getAdapter().getView(text, null, marks.bookmarksList);
		assertEquals("Bibelmix, " + date, text(row, R.id.text_item));
		// A Bible bookmark shows its verse with the full book name; a text bookmark shows the
		// module title.
		assertEquals("Johannes 3:16, " + date,
				text(marks.bookmarksList.getAdapter().getView(1 - text, null, marks.bookmarksList), R.id.text_item));

		// Delete removes the bookmark from the store as well as from the list.
		row.findViewById(R.id.item_delete).performClick();
		assertEquals(1, marks.bookmarksList.getCount());
		assertNull(AppSettings.bookmarkStore.bookmarks.get("BIBELMIX.KXM"));
		// The remaining row is the Bible bookmark, which opens the Bible at Joh 3:16.
		click(marks.bookmarksList, 0);
		host.follow();
		assertEquals("DNB78BOK.DAT", module());
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", js());
	}

	@Test
	public void advancedSearchRunsTheQueryAndBackChangesNothing() {
		int history = main.history.items.size();
		// Leaving without searching must add no history record and set no hits.
		open(R.id.main_search_adv);
		back();
		assertEquals(history, main.history.items.size());
		assertNull(main.bibleView.bitmap);

		// All five kinds of field are filled in; Joh 3:16 contains "elsket" and is excluded,
		// leaving GEN_1_1 as the one hit.
		SearchActivity search = open(R.id.main_search_adv);
		((EditText) search.findViewById(R.id.searchInputAnd)).setText("Gud");
		((EditText) search.findViewById(R.id.searchInputPhrase)).setText("skapte Gud");
		((EditText) search.findViewById(R.id.searchInputOr)).setText("himmelen Ordet");
		((EditText) search.findViewById(R.id.searchInputNot)).setText("elsket");
		((EditText) search.findViewById(R.id.searchInputSeq)).setText("begynnelsen skapte");
		search.findViewById(R.id.searchButton).performClick();
		host.follow();
		assertEquals(2, main.searchState.mode);
		assertEquals(1, main.bibleView.bitmap.count);
		assertEquals("IN_gotoparagraph(" + GEN_1_1 + ");", js());
	}

	/** Opens the module folder setting's browser, shows the folder and chooses "use this folder". */
	void useFolder(PrefsActivity prefs, File dir) {
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The folder preference's row is found by identity, because list rows can include
			// other preferences and headers.
			if (list.getItemAtPosition(i) == prefs.findPreference("modules.extradir")) {
				click(list, i);
			}
		}
		host.follow();
		AndroidFileExplorer explorer = (AndroidFileExplorer) host.top();
		// Row 0 of the browser is the "use this folder" entry; choosing it hands the folder back
		// to the settings screen.
		explorer.showDirectory(dir.getPath());
		assertEquals(explorer.getString(R.string.filebrowser_usedir), explorer.getListView().getItemAtPosition(0));
		click(explorer.getListView(), 0);
		host.follow();
	}

	@Test
	public void settingsAreStoredAndAppliedAndTheFolderBrowserReindexes() throws IOException {
		PrefsActivity prefs = open(R.id.gmenu_config);
		GSModuleDialogPreference bible = (GSModuleDialogPreference) prefs.findPreference("modules.bible.default");
		GSModuleDialogPreference xref = (GSModuleDialogPreference) prefs.findPreference("modules.xref.selected2");
		// The module choices list module titles, and the chosen Bible's title is appended to the
		// summary in parentheses.
		assertEquals("Bibelen 1978", bible.getEntries()[0]);
		assertEquals("Kryssreferanser", xref.getEntries()[0]);
		bible.setValue("DNB78BOK.DAT");
		assertEquals(prefs.getString(R.string.prefs_default_bible_summary) + " (Bibelen 1978)", bible.getSummary());
		((ListPreference) prefs.findPreference("text.size")).setValue("150");
		((ListPreference) prefs.findPreference("text.colors")).setValue("WHITE_ON_BLACK");
		((ListPreference) prefs.findPreference("ui.orientation")).setValue("0");
		((CheckBoxPreference) prefs.findPreference("modules.bible.alwaysstart")).setChecked(true);

		// A sibling folder with a Sámi Bible; choosing it reindexes at once, before the settings
		// screen is left.
		File other = new File(TestModules.folder().getParentFile(), "andre");
		other.mkdirs();
		new ModuleWriter("Sámi Biibbal").bible(new File(other, "NSAMBIB6.DAT"), Map.of(GEN_1_1, "Álggus sivdnidii Ipmil."));
		useFolder(prefs, other);
		assertEquals(other.getPath(), ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue());
		assertNotNull(ModuleIndexer.getBibleSet().findByName("NSAMBIB6.DAT"));

		// The other settings take effect when Back returns to the main screen: text size, colours,
		// orientation 0, start-with-Bible and the default Bible.
		back();
		assertEquals("150", ModuleSetting.TEXT_SIZE.getStringValue());
		assertEquals(ColorSetup.WHITE_ON_BLACK, ModuleSetting.COLOR_SETUP.getColors());
		assertEquals(0, main.getRequestedOrientation());
		assertTrue(ModuleSetting.ALWAYS_START_WITH_BIBLE.getBooleanValue());
		assertEquals("DNB78BOK.DAT", ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue().getUpperFileName());
		assertEquals(other.getPath(), AppSettings.preferences.getString("modules.extradir", null));
		assertEquals(0xFF000000, ((ColorDrawable) main.findViewById(R.id.content_main).getBackground()).getColor());

		// the open Bible leaves with its folder: the default Bible opens
		select("NSAMBIB6.DAT");
		// Pointing back at the test folder drops the Sámi Bible that is open, so the main screen
		// opens the default Bible.
		useFolder(open(R.id.gmenu_config), TestModules.folder());
		back();
		assertEquals("DNB78BOK.DAT", module());
		// a folder with cross references alone: no text to open, the main screen is left empty
		File empty = new File(other.getParentFile(), "kryss");
		empty.mkdirs();
		// The cross-reference file is moved out, and everything left in the test folder is
		// deleted.
		new File(TestModules.folder(), "KRYSSREF.XRF").renameTo(new File(empty, "KRYSSREF.XRF"));
		for (File f : TestModules.folder().listFiles()) {
			f.delete();
		}
		useFolder(open(R.id.gmenu_config), empty);
		back();
		// With no text to open, the main screen has no document model.
		assertNull(main.bibleView.documentModel);
	}

	@Test
	public void firstStartWithNoModulesOpensEmptyAndAFolderChosenInSettingsOpensAModule() throws IOException {
		File other = launchOnEmptyFolder();
		// With no modules, the main screen opens without a document but still shows its toolbar.
		assertNull(main.bibleView.documentModel);
		assertTrue(main.findViewById(R.id.toolbar).isShown());

		SelectTextActivity select = open(R.id.main_biblemodule);
		// With no modules, the Bible list has one group.
		assertEquals(1, select.bibleList.getExpandableListAdapter().getGroupCount());
		back();
		// a blank advanced search has no search to clear
		open(R.id.main_search_adv).findViewById(R.id.searchButton).performClick();
		host.follow();
		assertNull(main.bibleView.documentModel);
		// Help, its system info screen and the unlock screen all work without a module; the two
		// Back presses leave the unlock screen and then help.
		HelpActivity help = open(R.id.gmenu_help);
		help.findViewById(R.id.buttonSystemInfo).performClick();
		host.follow();
		assertTrue(host.top() instanceof SysinfoActivity);
		back();
		help.findViewById(R.id.buttonModulesInstall).performClick();
		host.follow();
		assertTrue(host.top() instanceof ModulePasswordInputActivity);
		back();
		back();

		// Pointing the settings at the folder with the modules opens the Bible at GEN_1_1.
		useFolder(open(R.id.gmenu_config), other);
		back();
		assertEquals("DNB78BOK.DAT", module());
		assertEquals("IN_gotoparagraph(" + GEN_1_1 + ");", js());
	}

	@Test
	public void backWithNoModuleOpenAsksOnceThenClosesTheMainScreen() throws IOException {
		// With no module open there is no history to step through, so the first Back asks and the
		// second finishes.
		launchOnEmptyFolder();
		main.onBackPressed();
		assertEquals(main.getString(R.string.close_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** Starts the app again on an emptied module folder; returns a folder that holds the test modules. */
	File launchOnEmptyFolder() throws IOException {
		// Every file in the test folder is deleted; the modules go to the sibling folder "andre",
		// which the caller can point the settings at.
		for (File f : TestModules.folder().listFiles()) {
			f.delete();
		}
		File other = new File(TestModules.folder().getParentFile(), "andre");
		other.mkdirs();
		TestModules.write(other);
		main.finish();
		host.follow();
		launch();
		return other;
	}

	@Test
	public void helpShowsVersionAndItsButtonsStartTheirScreens() {
		HelpActivity help = open(R.id.gmenu_help);
		// The shown text is passed as the assert message, so a failure prints what help displayed.
		String shown = ((TextView) help.findViewById(R.id.infoEditText)).getText().toString();
		assertTrue(shown, shown.contains("Bibelleser 1.0"));
		// These buttons start their screens for a result; started(help) reads each intent from the
		// queue in order.
		help.findViewById(R.id.buttonUserManual).performClick();
		assertEquals(help.getString(R.string.app_url_user_manual), started(help).getDataString());
		help.findViewById(R.id.buttonModulesInstall).performClick();
		assertEquals("com.example.db.mobile.intent.action.MODULE_PASSWORD", started(help).getAction());
		help.findViewById(R.id.buttonFeedback).performClick();
		assertEquals("market://details?id=org.microemu.android.com.example.db.mobile.DBJ2", started(help).getDataString());
		// System info opens within the test's activity stack; the two Back presses leave it and
		// help, and the Bible stays open.
		help.findViewById(R.id.buttonSystemInfo).performClick();
		host.follow();
		assertTrue(host.top() instanceof SysinfoActivity);
		back();
		back();
		assertEquals("DNB78BOK.DAT", module());
	}

	@Test
	public void textInfoShowsTheInfFileElseTheLabel() {
		TextInfoActivity info = open(R.id.main_textinfo);
		// The Bible has no info file, so the screen shows the module's label.
		assertEquals(main.bibleView.documentModel.module.label, ((EditText) info.findViewById(R.id.textinfoText)).getText().toString());
		back();
		select("BIBELMIX.KXM");
		info = open(R.id.main_textinfo);
		assertEquals("Bibelmix", info.getTitle());
		// BIBELMIX has an info file, and its content is shown as read, with the trailing newline.
		assertEquals("Utvalgte bibelvers.\n", ((EditText) info.findViewById(R.id.textinfoText)).getText().toString());
		back();
		assertEquals("BIBELMIX.KXM", module());
		// a module id the index does not hold: the title alone
		host.open(new Intent("no.veldatro.db.mobile.intent.action.TEXTINFO").putExtra("name", "Borte").putExtra("id", "BORTE.KXM"), 7);
		info = (TextInfoActivity) host.top();
		// The name extra alone sets the title.
		assertEquals("Borte", info.getTitle());
		assertEquals("", ((EditText) info.findViewById(R.id.textinfoText)).getText().toString());
	}
}
