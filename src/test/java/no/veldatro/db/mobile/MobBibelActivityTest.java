/*
 * Covers startup and the main activity's core behaviour. It checks which module opens at launch
 * and how a verse-lookup extra overrides that. It checks that page calls are queued until the page
 * is ready, and that settings and paragraphs pass through the bridge. It also covers the toolbar
 * and drawer, module switching, the order in which Back acts, and the first-start dialogs that set
 * language, text size and theme. restart finishes the current activity, follows the host, resets
 * the test modules and launches again with the given intent, so each phase of a test sees a fresh
 * activity.
 */
package no.veldatro.db.mobile;

import static app.TestModules.JOH_3_16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.AppHost;
import app.TestModules;
import app.bible.core.ui.settings.ColorSetup;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.ui.BibleJsBridge;
import app.ui.ReaderSettingsBridge;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so activity launches, toasts, dialogs and resource qualifiers are
 * simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MobBibelActivityTest {
	/**
	 * Replaced by restart; main is taken again from each new host.
	 */
	AppHost host;
	MobBibelActivity main;

	@Before
	public void start() throws IOException {
		host = AppHost.launchOnTestModules();
		main = host.main();
	}

	void restart(Intent launch) {
		// Resets dialogs first so that a later getLatestAlertDialog, such as the null check after
		// a relaunch, sees only the new launch's dialogs.
		ShadowAlertDialog.reset();
		host.main().finish();
		host.follow();
		TestModules.reset();
		host = AppHost.launch(launch);
		main = host.main();
	}

	@Test
	public void launchLoadsTheModulesAndOpensTheStartModule() {
		// The second entry of the host's stack is the activity that holds the splash progress bar.
		ProgressBar progress = host.stack.get(1).get().findViewById(R.id.splashProgress);
		assertEquals(300, progress.getProgress());
		assertEquals("DNB78BOK.DAT", main.bibleView.documentModel.module.getUpperFileName());
		assertTrue(main.bibleView.documentModel.isBible);
		assertEquals("1Mo 1:1", host.title());

		// The text is selected and saved so the next launch has a text as its last module.
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module,
				main.bibleView);
		AppSettings.save(main);
		// The verse-lookup extra opens the Bible even though a text was read last, and the jump
		// waits in pendingCalls until the page is loaded.
		restart(AppHost.launcher().putExtra("org.example.db.mobile.VERSE_LOOKUP", JOH_3_16));
		assertEquals("DNB78BOK.DAT", main.bibleView.documentModel.module.getUpperFileName());
		assertTrue(main.presenter.pendingCalls.contains("IN_gotoparagraph(" + JOH_3_16 + ")"));
		// A plain launch reopens the text that was saved.
		restart(AppHost.launcher());
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
	}

	@Test
	public void pageGetsSettingsAndParagraphsThroughTheBridge() {
		// Before the page is loaded, the init call waits at the head of pendingCalls; host.page()
		// loads the page, which empties the queue and runs the jump to paragraph 0.
		assertEquals("IN_inittext(true, 'Serif', '100%', '16777215')", main.presenter.pendingCalls.peek());
		BibleJsBridge page = host.page();
		assertTrue(main.presenter.pendingCalls.isEmpty());
		assertEquals("IN_gotoparagraph(0);", shadowOf(main.presenter.webView).getLastEvaluatedJavascript());
		ReaderSettingsBridge settings = page.getSettings();
		assertEquals("true", settings.getBibleMode());
		assertEquals("100%", settings.getTextSize());
		assertEquals("blackonwhite", settings.getColorSetup());
		assertEquals(0, page.getInitialParagraph());
		// getBcv gives the verse number alone, "16" for Joh 3:16.
		assertEquals("16", page.getContent(JOH_3_16).getBcv());
		assertTrue(page.getText(JOH_3_16).startsWith("For så har Gud elsket verden."));
		assertEquals("false", page.isUnderlined(JOH_3_16));
		page.notifyUpdatePosition(JOH_3_16);
		host.idle();
		assertEquals("Joh 3:16", host.title());

		// Switching to a text starts at paragraph 0 and sets the bible mode to "false"; a text's
		// title is the heading of its current paragraph.
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module,
				main.bibleView);
		assertEquals("IN_gotoparagraph(0);", shadowOf(main.presenter.webView).getLastEvaluatedJavascript());
		assertEquals("false", page.getSettings().getBibleMode());
		assertEquals("B", page.getContent(1).getPlink());
		assertTrue(page.getText(3).contains("<b>elsket</b>"));
		page.notifyUpdatePosition(3);
		host.idle();
		assertEquals("02 Hvor finner jeg ...?", host.title());
	}

	@Test
	public void toolbarAndDrawer() {
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals(host.title(), String.valueOf(toolbar.getTitle()));
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		NavigationView nav = main.findViewById(R.id.nav_view);
		// The toolbar's navigation button is found as its ImageButton child; clicking it opens the
		// drawer.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		host.idle();
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		assertEquals("Bibelen 1978", ((TextView) nav.getHeaderView(0).findViewById(R.id.titlemenu_subtitle)).getText());
		assertTrue(nav.getMenu().findItem(R.id.gmenu_help).isVisible());
		// The context items such as copy stay hidden until a paragraph is tapped.
		assertFalse(nav.getMenu().findItem(R.id.ctx_copy).isVisible());

		// Choosing "go to verse" closes the drawer and starts the lookup screen targeting the
		// Bible.
		nav.getMenu().performIdentifierAction(R.id.main_bibleverse, 0);
		host.idle();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		Intent lookup = shadowOf(main).getNextStartedActivity();
		assertEquals("no.veldatro.db.mobile.intent.action.LOOKUP", lookup.getAction());
		assertEquals("bible", lookup.getStringExtra("target"));

		// The title is found as the toolbar child whose text equals it; tapping it starts the
		// lookup with the current paragraph, "0", as an extra.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof TextView && host.title().equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		assertEquals("0", shadowOf(main).getNextStartedActivity().getStringExtra("current"));
	}

	@Test
	public void switchingModuleKeepsPositionLastUsedAndRecents() {
		// The Bible is moved to Joh 3:16 first so that returning to it can be checked against that
		// position.
		host.page().notifyUpdatePosition(JOH_3_16);
		host.idle();
		ModuleRecord bible = main.bibleView.documentModel.module;
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), bible, main.bibleView);
		assertEquals("BIBELMIX.KXM", main.bibleView.documentModel.module.getUpperFileName());
		assertFalse(main.bibleView.documentModel.isBible);
		// Selecting a module records it as the selected text and puts it at the head of recents.
		assertEquals("BIBELMIX.KXM", ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue().getUpperFileName());
		assertEquals("BIBELMIX.KXM", AppSettings.favorites.recents.get(0));

		// Going back to the Bible records it as last used, moves it to the head of recents and
		// restores Joh 3:16.
		main.appLoader.selectModule(bible, main.bibleView.documentModel.module, main.bibleView);
		assertEquals(bible, ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue());
		assertEquals("DNB78BOK.DAT", AppSettings.favorites.recents.get(0));
		assertEquals("IN_gotoparagraph(" + JOH_3_16 + ");", shadowOf(main.presenter.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void backClosesDrawerThenGoesBackThenLeavesOnSecondPress() {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// Back acts in a fixed order: it closes an open drawer, then steps back through history,
		// then asks before leaving.
		drawer.openDrawer(Gravity.START, false);
		main.onBackPressed();
		host.idle();
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		main.pushHistory(-1, "GO");
		main.appLoader.selectModule(ModuleIndexer.getTextSet().getItem(0), main.bibleView.documentModel.module,
				main.bibleView);
		main.onBackPressed();
		assertEquals("DNB78BOK.DAT", main.bibleView.documentModel.module.getUpperFileName());
		// Stepping back through history never shows the close prompt.
		while (!main.history.items.isEmpty()) {
			main.onBackPressed();
		}
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// With history empty, the first press shows close_confirm and stores the reading position,
		// but does not finish.
		main.onBackPressed();
		assertEquals(main.getString(R.string.close_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertTrue(AppSettings.preferences.contains("last_position.0"));
		// A second press finishes, and following the host empties its stack.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		host.follow();
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void firstStartInNynorskAsksTextSizeAndTheme() {
		// Choosing Nynorsk labels the theme option in Nynorsk before the theme is chosen.
		assertEquals("Kvitt på svart", firstStart(R.id.firstStartupLangNN));
		choose(R.id.firstStartupTheme4);
		assertEquals("Innstillingar", drawerItem(R.id.gmenu_config));
		assertEquals("nn-NO", ModuleSetting.LOCALE_OVERRIDE.getStringValue());
		// The largest text-size option is stored as "150".
		assertEquals("150", ModuleSetting.TEXT_SIZE.getStringValue());
		assertEquals(ColorSetup.WHITE_ON_BLACK, ModuleSetting.COLOR_SETUP.getColors());
		// The white-on-black theme paints the content background opaque black.
		assertEquals(0xFF000000, ((ColorDrawable) main.findViewById(R.id.content_main).getBackground()).getColor());
		assertEquals("nn", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());

		RuntimeEnvironment.setQualifiers("nb-rNO"); // a new process: the device's language until the app sets its own
		restart(AppHost.launcher());
		// A second launch opens no dialog, and the stored Nynorsk override is applied again over
		// the device's language.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Innstillingar", drawerItem(R.id.gmenu_config));
		assertEquals("150", ModuleSetting.TEXT_SIZE.getStringValue());
		// A stored last version older than the app's own makes the next launch show the upgrade
		// notice.
		AppSettings.preferences.edit().putString("app.lastversion", "0.9").commit();
		restart(AppHost.launcher());
		assertEquals(main.getString(R.string.upgradeNoticeText),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void firstStartInEnglish() {
		assertEquals("White on black", firstStart(R.id.firstStartupLangEN));
		choose(R.id.firstStartupTheme1);
		assertEquals("Go to verse", drawerItem(R.id.main_bibleverse));
		assertEquals("Settings", drawerItem(R.id.gmenu_config));
		assertEquals("en", ModuleSetting.LOCALE_OVERRIDE.getStringValue());
	}

	/** Answers the welcome, chooses the language and the largest text; the theme dialog's "white on black". */
	String firstStart(int language) {
		// Accepts the welcome dialog, then answers the language and text-size dialogs. It reads
		// the fourth theme's label without answering, so the caller chooses the theme.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		choose(language);
		choose(R.id.firstStartupFontS4);
		return ((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.firstStartupTheme4)).getText()
				.toString();
	}

	/**
	 * Reads a drawer title to check which language the menu is shown in.
	 */
	String drawerItem(int id) {
		return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id).getTitle().toString();
	}

	void choose(int id) {
		// Unlike the drawer helper of the same name, this one answers the latest dialog: it checks
		// a radio button, presses OK and idles.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) dialog.findViewById(id)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
	}
}
