/*
 * Drives the verse-of-the-day and daily devotional home-screen widgets under Robolectric, from
 * adding and configuring each widget to its rendered views, its tap-through launch of
 * StartActivity and the daily alarm. The @Before method writes the shared test modules plus a
 * Greek New Testament, a topic file of verse lists and two dated texts, then resets the app
 * context. The add helper mimics the launcher: it installs the provider, binds an id, broadcasts
 * the first update and starts the configure activity named in the widget's xml. text and click
 * read or tap the views that the shadow AppWidgetManager holds for an id, running the main looper
 * so that resulting work is done.
 */
package app.widget;

import static app.TestModules.GEN_1_1;
import static app.TestModules.GEN_1_2;
import static app.TestModules.JOH_1_1;
import static app.TestModules.JOH_3_16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import app.AppHost;
import app.TestModules;
import app.bible.settings.ModuleSetting;
import app.dict.format.ModuleWriter;
import app.dict.format.TextBuffer;
import app.model.DocumentModel;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.pool.PoolManager;
import app.scan.AppContext;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import no.veldatro.db.widget.TodaysDevotionalWidget;
import no.veldatro.db.widget.VerseOfTheDayService;
import no.veldatro.db.widget.VerseOfTheDayWidget;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	static final String BODY = "Herren er min hyrde, meg fattes intet. ".repeat(6).trim();
	/** Section of today in a dated text: the day of a leap year, from 0. */
	static final int TODAY = LocalDate.of(2000, LocalDate.now().getMonth(), LocalDate.now().getDayOfMonth())
			.getDayOfYear() - 1;

	File folder;
	Context ctx;
	AppWidgetManager manager;

	@Before
	public void writeModules() throws IOException {
		folder = TestModules.folder();
		TestModules.write(folder);
		// This New Testament holds only John 1:1 and John 3:16, so verses from other books in the
		// topic lists cannot be shown from it.
		new ModuleWriter("Novum Testamentum").bible(new File(folder, "GRESKNTO.DAT"),
				Map.of(JOH_1_1, "En arche en ho logos.", JOH_3_16, "Houtos gar egapesen ho theos ton kosmon."));
		ModuleWriter.topics(new File(folder, "TEMMANNA.TEM"), "Manna", null,
				new int[][] { { JOH_3_16 }, { GEN_1_1, GEN_1_2 }, { JOH_1_1, JOH_3_16 } });
		devotional("ANDAKT", "Andakt for hver dag", 366);
		// a dated text that ends with today's entry
		devotional("ORDFORDAG", "Ord for dagen", TODAY + 1);
		ctx = TestModules.reset();
		manager = AppWidgetManager.getInstance(ctx);
	}

	/** A dated text: entry i is the title "name i", a short paragraph and BODY. */
	void devotional(String name, String title, int days) throws IOException {
		String[] paragraphs = new String[days * 3];
		String[] titles = new String[days];
		int[][] pages = new int[days][];
		// Entry i takes paragraphs 3i to 3i+2, and its page starts at 3i, so today's page is 3 *
		// TODAY.
		for (int i = 0; i < days; i++) {
			titles[i] = paragraphs[3 * i] = name + " " + i;
			paragraphs[3 * i + 1] = "Les Salme 23.";
			paragraphs[3 * i + 2] = BODY;
			pages[i] = new int[] { 3 * i };
		}
		ModuleWriter w = new ModuleWriter(title);
		w.bookClass = "Andaktsbok/Datotekst";
		w.usageFlag = "Datetext";
		w.write(new File(folder, name + ".KXM"), 0, paragraphs);
		ModuleWriter.topics(new File(folder, name + ".KHM"), title, titles, pages);
	}

	/**
	 * What the home screen does when the widget is added: reads the provider's xml, binds a new
	 * id, sends the first update and starts the configure screen of the xml, saving there.
	 */
	Activity add(Class<?> provider, int xml, int id) throws Exception {
		XmlResourceParser parser = ctx.getResources().getXml(xml);
		// Skips the document start and any other events until the root element, whose configure
		// attribute names the configuration activity.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		String ns = "http://schemas.android.com/apk/res/android";
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, provider.getName());
		info.configure = new ComponentName(ctx, parser.getAttributeValue(ns, "configure"));
		ShadowAppWidgetManager host = shadowOf(manager);
		host.addInstalledProvider(info);
		host.bindAppWidgetId(id, info.provider);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup runs the activity through its creation and resume, so its views exist before the
		// test clicks save.
		return Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
				configure).setup().get();
	}

	void broadcast(Intent intent) {
		ctx.sendBroadcast(intent);
		// Work posted to the main looper by the broadcast runs before the caller checks the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id, int view) {
		return ((TextView) shadowOf(manager).getViewFor(id).findViewById(view)).getText().toString();
	}

	void click(int id, int view) {
		shadowOf(manager).getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void verseOfTheDayShowsRefreshesAndOpensARandomVerseOfTheDefaultBible() throws Exception {
		ctx.getSharedPreferences("MBConfig", 0).edit().putString("modules.bible.default", "GRESKNTO.DAT").commit();
		// nextInt returns 0, 1, 2 and so on modulo its bound, so topics are picked in order: the
		// first pick is topic 0 with John 3:16.
		VerseOfTheDayWidgetUpdater.random = new Random() {
			int n;

			@Override
			public int nextInt(int bound) {
				return n++ % bound;
			}
		};
		Activity configure = add(VerseOfTheDayWidget.class, R.xml.verseoftheday_info, 7);
		configure.findViewById(R.id.verseoftheday_configure_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result intent must return the same widget id that the configure intent carried.
		assertEquals(7, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(configure.isFinishing());

		assertEquals("Houtos gar egapesen ho theos ton kosmon.", text(7, R.id.verseOfTheDayLabel));
		assertEquals("Johannes 3:16", text(7, R.id.verseOfTheDayBCV));
		// the next topic's verses are not in this NT and are passed over
		click(7, R.id.verseOfTheDayRefresh);
		// Topic 1 lists only Genesis verses, which this New Testament lacks, so the refresh moves
		// on to topic 2 and shows both of its verses joined by a newline.
		assertEquals("En arche en ho logos.\nHoutos gar egapesen ho theos ton kosmon.", text(7, R.id.verseOfTheDayLabel));
		assertEquals("Johannes 1:1", text(7, R.id.verseOfTheDayBCV));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation)
				.getSavedIntent().getComponent().getClassName().equals(VerseOfTheDayService.class.getName())).findFirst().get();
		// The alarm is set for the next local midnight, with RTC and a daily repeat.
		assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// Runs the service with the alarm's own saved intent, as the alarm would deliver it.
		Robolectric.buildService(VerseOfTheDayService.class, shadowOf(alarm.operation).getSavedIntent()).create()
				.startCommand(0, 1);
		assertEquals("Johannes 3:16", text(7, R.id.verseOfTheDayBCV));

		click(7, R.id.verseOfTheDayHdr);
		Intent start = shadowOf((Application) ctx).getNextStartedActivity();
		assertEquals("no.veldatro.db.mobile.StartActivity", start.getComponent().getClassName());
		// The header tap passes the shown verse id in the intent, and the launched app opens the
		// Bible at that verse.
		assertEquals(JOH_3_16, start.getIntExtra("org.example.db.mobile.VERSE_LOOKUP", -1));
		TestModules.reset();
		AppHost host = AppHost.launch(start);
		assertTrue(host.main().bibleView.documentModel.isBible);
		assertEquals(JOH_3_16, host.page().getInitialParagraph());
		assertEquals("Joh 3:16", host.title());
	}

	@Test
	public void devotionalShowsTheChosenTextsEntryForTodayAndOpensIt() throws Exception {
		Activity configure = add(TodaysDevotionalWidget.class, R.xml.devotional_info, 8);
		Spinner spinner = configure.findViewById(R.id.dotdConfigureSpinner);
		assertEquals(2, spinner.getCount());
		assertEquals("Andakt for hver dag", spinner.getItemAtPosition(0));
		assertEquals("Ord for dagen", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		configure.findViewById(R.id.dotdConfigureSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The chosen text is saved by upper-case file name under modules.devotional.
		assertEquals("ORDFORDAG.KXM", ctx.getSharedPreferences("MBConfig", 0).getString("modules.devotional", null));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("ORDFORDAG " + TODAY, text(8, R.id.devotionalTitle));
		// The label joins today's paragraphs after the title with newlines and cuts them at 200
		// characters, followed by "...".
		assertEquals(("Les Salme 23.\n" + BODY + "\n").substring(0, 200) + "...", text(8, R.id.devotionalLabel));
		click(8, R.id.devotionalTitle);
		Intent start = shadowOf((Application) ctx).getNextStartedActivity();
		assertEquals("no.veldatro.db.mobile.StartActivity", start.getComponent().getClassName());
		assertEquals("ORDFORDAG.KXM", start.getStringExtra("org.example.db.mobile.DEVOTIONAL_LOOKUP"));
		TestModules.reset();
		AppHost host = AppHost.launch(start);
		assertEquals("ORDFORDAG.KXM", host.main().bibleView.documentModel.module.getUpperFileName());
		// The tap opens the dated text at today's page, 3 * TODAY.
		assertEquals(3 * TODAY, host.page().getInitialParagraph());

		// with the dated texts gone, the widget shows the error label and its tap opens the start's text
		host.main().finish();
		host.follow();
		for (String name : new String[] { "ANDAKT", "ORDFORDAG" }) {
			new File(folder, name + ".KXM").delete();
			new File(folder, name + ".KHM").delete();
		}
		TestModules.reset();
		// After the reset no dated text remains, so the update can no longer find the saved
		// module.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(ctx, TodaysDevotionalWidget.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 8 }));
		assertEquals("-- error --", text(8, R.id.devotionalLabel));
		host = AppHost.launch(start);
		// The same intent now falls back to the default Bible.
		assertEquals("DNB78BOK.DAT", host.main().bibleView.documentModel.module.getUpperFileName());
	}

	@Test
	public void initReadiesAColdProcessOnceAndFindsTodaysEntry() throws Exception {
		ctx.getSharedPreferences("MBConfig", 0).edit().putString("modules.bible.default", "DNB78BOK.DAT").commit();
		// Clearing the context and book names imitates a process that has not yet been
		// initialised.
		AppContext.context = null;
		Arrays.fill(TextBuffer.bookNamesM, null);
		AppContext.init(ctx, true, false);
		assertSame(ctx, AppContext.getContext());
		assertEquals("Johannes", TextBuffer.bookNamesM[42]);
		assertEquals("DNB78BOK.DAT", ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue().getUpperFileName());
		Object bibles = ModuleIndexer.getBibleSet();
		AppContext.init(ctx, false, true);
		// A second init keeps the same Bible set instance rather than rebuilding it.
		assertSame(bibles, ModuleIndexer.getBibleSet());
		// a text set still missing while the Bible set is there
		ModuleIndexer.textSet = null;
		// init rebuilds the missing text set even though the Bible set is already present.
		AppContext.init(ctx, false, true);
		IndexedModule andakt = (IndexedModule) AppContext.findModule("ANDAKT.KXM", false, true);

		DocumentModel model = new DocumentModel(PoolManager.openReader(andakt), andakt);
		// pageForToday gives the first paragraph of today's section, which is 3 * TODAY in a text
		// written by devotional.
		assertEquals(3 * TODAY, AppContext.pageForToday(model));
		model.close();
	}
}
