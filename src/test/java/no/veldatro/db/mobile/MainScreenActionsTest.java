/*
 * Drives the main reading screen through the same entry points a user or the web page uses: the
 * drawer menu, the toolbar search view, the JavaScript bridge calls (paragraphClicked,
 * hyperlinkClicked, notifyUpdatePosition) and the Back key. Each test starts from a host launched
 * on the test modules. After acting, it reads the outcome from the last JavaScript the web view
 * evaluated, the toolbar title, the search row's status text, the started intents, and static
 * stores such as AppSettings and UnderlineStore. The helpers idle or follow the host after each
 * action, so posted work and started activities are processed before an assertion runs.
 */
package no.veldatro.db.mobile;

import static app.TestModules.GEN_1_1;
import static app.TestModules.GEN_1_2;
import static app.TestModules.JOH_1_1;
import static app.TestModules.JOH_3_16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.AppHost;
import app.TestModules;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;
import app.bible.settings.HistoryRecord;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.dict.format.Bitmap;
import app.module.index.ModuleIndexer;
import app.ui.BibleJsBridge;
import app.ui.VerseBridge;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric, so views, dialogs, the clipboard, content providers and activity starts
 * are simulated inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {
	/**
	 * Drives the activity stack and the main looper; relaunch replaces it with a new host.
	 */
	AppHost host;
	/**
	 * Reassigned by start and relaunch; a reference held across a relaunch would point at the
	 * finished activity.
	 */
	MobBibelActivity main;
	/**
	 * The page's side of the JavaScript bridge; calling it stands in for the page running in the
	 * web view.
	 */
	BibleJsBridge page;

	@Before
	public void start() throws IOException {
		host = AppHost.launchOnTestModules();
		main = host.main();
		page = host.page();
		ShadowAlertDialog.reset();
	}

	/**
	 * Asserts compare the whole script, trailing semicolon included, so a changed call format
	 * fails them.
	 */
	String lastScript() {
		return shadowOf(main.presenter.webView).getLastEvaluatedJavascript();
	}

	/**
	 * Holds the search row's text, for example "Treff 1 av 2: begynnelsen" for the first of two
	 * hits.
	 */
	String status() {
		return ((TextView) main.findViewById(R.id.main_srch_text)).getText().toString();
	}

	Menu drawerMenu() {
		return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
	}

	/**
	 * Acts on the drawer's menu as a tap would, then idles the looper so the work the item posts
	 * has run before the caller asserts.
	 */
	void choose(int id) {
		drawerMenu().performIdentifierAction(id, 0);
		host.idle();
	}

	/** Types the query in the toolbar's search view; the system's search then sends it to the app. */
	void search(String query) {
		// The search view is the action view of the toolbar's search item, not a view in the
		// layout.
		SearchView view = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_search)
				.getActionView();
		// Submitting the query alone does not reach the activity here, so the next line sends the
		// ACTION_SEARCH intent to the app's package itself.
		view.setQuery(query, true);
		host.open(new Intent(Intent.ACTION_SEARCH).setPackage(main.getPackageName()).putExtra(SearchManager.QUERY, query), -1);
		// Follows the host so the activity handles the search intent before the test reads any
		// state.
		host.follow();
	}

	/** Leaves with Back twice and starts the app again from the launcher. */
	void relaunch() {
		// History is emptied first so that both Back presses go to the close path and do not step
		// back through history: the first press shows the close prompt, the second finishes.
		main.history.items.clear();
		main.onBackPressed();
		main.onBackPressed();
		host.follow();
		// The test modules are reset before the new launch, and main and page are then taken again
		// from the new host.
		TestModules.reset();
		host = AppHost.launch(AppHost.launcher());
		main = host.main();
		page = host.page();
	}

	@Test
	public void relaunchOpensWhereTheReaderLeftABibleAndAText() {
		// The position the page reports is stored, and the next launch from the launcher starts
		// there.
		page.notifyUpdatePosition(JOH_3_16);
		relaunch();
		assertEquals(JOH_3_16, page.getInitialParagraph());
		assertEquals("Joh 3:16", host.title());

		// Switches to the first text module; the second argument is the module being left.
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module,
				main.bibleView);
		page.notifyUpdatePosition(3);
		relaunch();
		// After a text was read last, the launch reopens that text at paragraph 3, not the Bible.
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
		assertEquals(3, page.getInitialParagraph());
	}

	@Test
	public void toolbarSearchFindsMarksAndRemembersTheQuery() {
		// "elsket" has exactly one hit, Joh 3:16, so the status reads "Treff 1 av 1".
		search("elsket");
		assertEquals(JOH_3_16, main.bibleView.currentVerse);
		assertEquals(View.VISIBLE, main.findViewById(R.id.MobbibelScreenSearchRow).getVisibility());
		assertEquals("Treff 1 av 1: elsket", status());
		assertTrue(page.getText(JOH_3_16).contains("<span class='searchHit'>elsket</span>"));
		// The query is read back from the app's search suggestion provider, which proves that the
		// search saved it.
		Cursor saved = main.getContentResolver().query(Uri.parse("content://no.veldatro.db.mobile.SearchSuggestProvider/suggestions"),
				null, null, null, null);
		assertTrue(saved.moveToFirst());
		assertEquals("elsket", saved.getString(saved.getColumnIndex("query")));
		saved.close();

		// A query with no hit sets the title to "Ingen treff" and hides the search row, not a row
		// that shows zero hits.
		search("Omega");
		assertEquals("Ingen treff", host.title());
		assertEquals(View.GONE, main.findViewById(R.id.MobbibelScreenSearchRow).getVisibility());
	}

	@Test
	public void searchRowStepsThroughHitsAndCloses() {
		// "begynnelsen" has two hits, GEN_1_1 and JOH_1_1, and they are visited in that order.
		search("begynnelsen");
		assertEquals(GEN_1_1, main.bibleView.currentVerse);
		main.findViewById(R.id.main_srch_next).performClick();
		assertEquals(JOH_1_1, main.bibleView.currentVerse);
		assertEquals("Treff 2 av 2: begynnelsen", status());
		// Next on the last hit stays on JOH_1_1; stepping does not wrap around to the first hit.
		main.findViewById(R.id.main_srch_next).performClick();
		assertEquals(JOH_1_1, main.bibleView.currentVerse);
		main.findViewById(R.id.main_srch_prev).performClick();
		assertEquals("Treff 1 av 2: begynnelsen", status());
		// Closing the search clears the hit bitmap and hides the row.
		main.findViewById(R.id.main_srch_close).performClick();
		assertNull(main.bibleView.bitmap);
		assertEquals(View.GONE, main.findViewById(R.id.MobbibelScreenSearchRow).getVisibility());
		// The record before the last one in history must have the type "ACT" after the search is
		// closed.
		assertEquals("ACT", ((HistoryRecord) main.history.items.get(main.history.items.size() - 2)).type);
	}

	@Test
	public void paragraphMenuActsOnTheTappedVerse() throws IOException {
		// A cross-reference module has to be selected so that the xref item can show a count for
		// the tapped verse.
		ModuleSetting.MODULES_XREF_SELECTED.value = ModuleIndexer.xrefSet.getItem(0);
		// Tapping a paragraph opens the drawer with the verse's context items in place of the main
		// items, so history is hidden and the counts appear in the titles.
		page.paragraphClicked(GEN_1_1);
		host.idle();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		assertFalse(drawerMenu().findItem(R.id.main_history).isVisible());
		assertEquals("Kryssreferanser (1)", drawerMenu().findItem(R.id.ctx_openmenu_xrefs).getTitle().toString());
		assertEquals("Tekster om verset (1)", drawerMenu().findItem(R.id.ctx_openmenu_xin).getTitle().toString());

		((CheckBox) drawerMenu().findItem(R.id.ctx_underline_item).getActionView()).performClick();
		assertEquals("IN_refreshunderlined();", lastScript());
		byte[] saved = Files.readAllBytes(UnderlineStore.getInstance().file.toPath());
		assertArrayEquals(UnderlineStore.getInstance().underlines.bits, saved);
		assertEquals("true", page.isUnderlined(GEN_1_1));

		// Bible bookmarks are stored under the key "BIBLE"; after the action the drawer closes and
		// the menu returns to its main items.
		choose(R.id.ctx_bookmark_set);
		assertEquals(GEN_1_1, ((Bookmark) AppSettings.bookmarkStore.bookmarks.get("BIBLE")).position);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertTrue(drawerMenu().findItem(R.id.main_history).isVisible());
		assertFalse(drawerMenu().findItem(R.id.ctx_share).isVisible());

		// Share still acts on GEN_1_1 after the menu switched back to its main items, because the
		// tapped verse stays the target.
		choose(R.id.ctx_share);
		// Sharing goes through a chooser, so the plain-text share intent is read from the started
		// intent's EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I begynnelsen skapte Gud"));
		choose(R.id.ctx_copy);
		ClipboardManager clip = main.getSystemService(ClipboardManager.class);
		// Copied text ends with the verse's full book name and reference in parentheses.
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("(1 Mosebok 1:1)"));

		// The one cross reference for GEN_1_1 leads to JOH_1_1; the asserted mode and the
		// highlight of the source reference "1Mo 1:1" follow from that jump.
		choose(R.id.ctx_openmenu_xrefs);
		assertEquals(JOH_1_1, main.bibleView.currentVerse);
		assertEquals(5, main.searchState.mode);
		assertEquals("1Mo 1:1", main.bibleView.highlight);

		// Joh 3:16 is cited by two texts; choosing the first opens BIBELMIX at its paragraph 3.
		page.paragraphClicked(JOH_3_16);
		choose(R.id.ctx_openmenu_xin);
		AlertDialog texts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, texts.getListView().getAdapter().getCount());
		shadowOf(texts).clickOnItem(0);
		host.idle();
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
		assertEquals("IN_gotoparagraph(3);", lastScript());

		// Tapping paragraph 3 of a text offers the Bible verses it cites; choosing them opens the
		// Bible with those verses set as hits.
		page.paragraphClicked(3);
		host.idle();
		assertEquals("Bibelvers i avsnittet (1)", drawerMenu().findItem(R.id.ctx_openmenu_xout).getTitle().toString());
		choose(R.id.ctx_openmenu_xout);
		assertTrue(main.bibleView.documentModel.isBible);
		assertEquals(4, main.searchState.mode);
		assertTrue(main.bibleView.bitmap.contains(JOH_3_16));
	}

	@Test
	public void pageReadsATextsLastParagraphAndTheOneAfterIt() {
		// The text has paragraphs up to 3; asking for paragraph 4 yields an empty plink and only a
		// spacer, not an error.
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module, main.bibleView);
		VerseBridge last = page.getContent(3);
		assertEquals("B", last.getPlink());
		assertTrue(last.getText().contains("<b>elsket</b>"));
		VerseBridge after = page.getContent(4);
		assertEquals("", after.getPlink());
		assertEquals("<br /> <span class='endspacer'></span>", after.getText());
	}

	@Test
	public void linksOpenVersesParagraphsModulesAndWebPages() {
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module, main.bibleView);
		// Both the comma form "Joh 3,16" and the colon form are parsed. A range such as "1Mo
		// 1:2-3" goes to its first verse, GEN_1_2.
		page.hyperlinkClicked("hlBible", "Joh 3,16");
		host.idle();
		assertTrue(main.bibleView.documentModel.isBible);
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", lastScript());
		page.hyperlinkClicked("hlBible", "1Mo 1:2-3");
		host.idle();
		assertEquals("IN_gotoparagraph(" + GEN_1_2 + ");", lastScript());
		// A bare number link is expected to land one paragraph lower, at JOH_1_1.
		page.hyperlinkClicked("hlBible", String.valueOf(JOH_1_1 + 1));
		host.idle();
		assertEquals("IN_gotoparagraph(" + JOH_1_1 + ");", lastScript());
		// a chapter alone opens at its first verse; a bib: address that is no verse number, nothing
		page.hyperlinkClicked("hlBible", "Joh 3");
		host.idle();
		// The chapter's verses are consecutive paragraphs, so Joh 3:1 sits 15 paragraphs before
		// 3:16.
		assertEquals("IN_gotoparagraph(" + (JOH_3_16 - 15) + ");", lastScript());
		int history = main.history.items.size();
		// The history size is saved so the next assert can prove that the bib: link added no
		// record; the script is also unchanged.
		page.hyperlinkClicked("hlInternet", "bib:Joh 3,16");
		host.idle();
		assertEquals(history, main.history.items.size());
		assertEquals("IN_gotoparagraph(" + (JOH_3_16 - 15) + ");", lastScript());

		// An external link names a module by its title in guillemets followed by a keyword;
		// "Kjærlighet" resolves to paragraph 3 of BIBELMIX.
		page.hyperlinkClicked("hlExternal", "\u00abBibelske studier\u00bb Kjærlighet");
		host.idle();
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
		assertEquals("IN_gotoparagraph(3);", lastScript());
		// A module can also be named by its file name without extension; "Skapelsen" resolves to
		// paragraph 1.
		page.hyperlinkClicked("hlExternal", "BIBELMIX Skapelsen");
		host.idle();
		assertEquals("IN_gotoparagraph(1);", lastScript());
		// A local link is a paragraph number in the open module.
		page.hyperlinkClicked("hlLocal", "2");
		host.idle();
		assertEquals("IN_gotoparagraph(2);", lastScript());

		// A web address leaves the app through an ACTION_VIEW intent carrying the same address.
		page.hyperlinkClicked("hlInternet", "https://www.example.org/");
		host.idle();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.org/", web.getDataString());
	}

	@Test
	public void historyListsMovesAndRestoresThem() {
		// This builds a history of a Bible search, a switch to the text at paragraph 3 and a
		// pushed "GO" record, so the dialog has rows of several kinds.
		search("elsket");
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module, main.bibleView);
		page.notifyUpdatePosition(3);
		main.pushHistory(-1, "GO");
		choose(R.id.main_history);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int rows = dialog.getListView().getAdapter().getCount();
		// The dialog's rows are read through its adapter; the last row shows the text title
		// followed by the record's kind in parentheses.
		String last = ((TextView) dialog.getListView().getAdapter().getView(rows - 1, null, null).findViewById(R.id.text_item))
				.getText().toString();
		assertEquals("02 Hvor finner jeg ...? (oppslag)", last);
		String search = null;
		int row = 0;
		// Dialog rows are taken to line up with history.items by index; the loop keeps the last
		// "SEA" row it finds.
		for (int i = 0; i < rows; i++) {
			if (((HistoryRecord) main.history.items.get(i)).type.equals("SEA")) {
				row = i;
				search = ((TextView) dialog.getListView().getAdapter().getView(i, null, null).findViewById(R.id.text_item))
						.getText().toString();
			}
		}
		assertEquals("Joh 3:16 (Bibelen 1978) (søk)", search);
		// Choosing the search record restores everything at once: the Bible module, the search
		// status and the position at Joh 3:16.
		shadowOf(dialog).clickOnItem(row);
		host.idle();
		assertEquals("DNB78BOK.DAT", main.bibleView.documentModel.module.getUpperFileName());
		assertEquals("Treff 1 av 1: elsket", status());
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", lastScript());

		// After 25 more pushes, history holds only 20 records, so the list is capped at 20.
		for (int i = 0; i < 25; i++) {
			main.pushHistory(i, "GO");
		}
		assertEquals(20, main.history.items.size());
	}

	@Test
	public void commonVersesAndTextInfo() {
		// Common verses opens BIBELMIX at paragraph 2.
		choose(R.id.main_commonverses);
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
		assertEquals("IN_gotoparagraph(2);", lastScript());
		// Text info starts its screen with the module's title and its upper-case file name as
		// extras.
		choose(R.id.main_textinfo);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals("no.veldatro.db.mobile.intent.action.TEXTINFO", info.getAction());
		assertEquals("Bibelmix", info.getStringExtra("name"));
		assertEquals("BIBELMIX.KXM", info.getStringExtra("id"));
	}
}
