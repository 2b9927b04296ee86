/*
 * The main reader screen. On first creation it unpacks assets, builds the module index if needed,
 * opens the startup module in a BibleView and shows first-start or upgrade notices. After that,
 * menu, drawer, context-menu and sub-activity results all lead to module switches, searches,
 * cross-reference lists and bookmarks. These handlers share bibleView, searchState, selectedVerse
 * and the ReaderSession history. Navigation pushes history records before and after each jump, and
 * the back key pops them. onCreate must run before restoreBibleView, because it registers the
 * activity under "app" in activityRefs.
 */
package no.veldatro.db.mobile;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.storage.BibleFolderFinder;
import app.storage.BibleConfig;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleIndex;
import app.module.index.ModuleRecord;
import app.bible.index.TextStore;
import app.bible.index.TextInfoList;
import app.dict.format.Bitmap;
import app.dict.format.DictionaryLoader;
import app.dict.format.QueryText;
import app.dict.format.TextBuffer;
import app.bible.settings.AppSettings;
import app.bible.settings.Bookmark;
import app.bible.settings.BookmarkStore;
import app.bible.settings.HistoryRecord;
import app.bible.settings.InitialPosition;
import app.bible.settings.ModuleSetting;
import app.bible.settings.ReaderSession;
import app.bible.settings.SearchParams;
import app.bible.settings.UnderlineStore;
import app.ui.ActionButtonListener;
import app.ui.AssetLoader;
import app.ui.BibleJsBridge;
import app.ui.ContentViewer;
import app.ui.DeferredJsTask;
import app.ui.DismissListener;
import app.ui.DismissPanelListener;
import app.ui.DrawerListener;
import app.ui.InflaterHolder;
import app.ui.MenuItemHolder;
import app.ui.ModuleController;
import app.ui.ModuleProgressListener;
import app.ui.ModuleSelection;
import app.ui.NextVerseListener;
import app.ui.PrevVerseListener;
import app.ui.ProgressLogListener;
import app.ui.ReferencesDialogTask;
import app.ui.StartupDialogListener;
import app.ui.WebViewSetupTask;
import app.bible.ui.history.HistoryButtonListener;
import app.pool.PoolManager;
import app.model.DocumentModel;
import app.bible.core.model.ViewListener;
import app.model.index.ParagraphIndex;
import support.enums.search.modes.SearchModes;
import app.scan.AppContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.veldatro.db.viewer.BibleView;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class MobBibelActivity extends AppCompatActivity implements ViewListener, NavigationView.OnNavigationItemSelectedListener {
	public static Logger log = Logger.getLogger(MobBibelActivity.class.getName());
	/**
	 * Holds a WeakReference to the live activity under the key "app", written by onCreate and read
	 * by the static restoreBibleView. The weak reference does not keep a destroyed activity alive.
	 */
	public static HashMap activityRefs = new HashMap();

	/**
	 * Created in onCreate. Most handlers read bibleView.documentModel directly, so they require a
	 * module to be open.
	 */
	public BibleView bibleView;

	/**
	 * Shared with bibleView. Its ready flag, handler and pendingCalls queue are used by onResume
	 * to run scripts queued before the web view was set up.
	 */
	public ContentViewer presenter;

	/**
	 * The session's items list is the back stack: pushHistory appends to it and onBackPressed pops
	 * from it.
	 */
	public ReaderSession history = ReaderSession.getInstance();

	/**
	 * Paragraph that the context-menu actions work on: copy, underline, share, bookmark and the
	 * cross-reference lists.
	 */
	public int selectedVerse;

	public Toast toast;

	/**
	 * Written only by setSearchState. It is read by updateSearchStatus for the status line, by
	 * pushHistory for the search name and by onBackPressed for search-row visibility; mode 1 hides
	 * the search row.
	 */
	public SearchParams searchState = new SearchParams();

	/**
	 * Time in milliseconds of the back press that showed the close toast. A second press within
	 * 4000 ms closes the screen.
	 */
	public long lastBackPressTime = 0;

	/**
	 * Does module switching and language changes for this screen; onCreate points its activity
	 * field at this instance.
	 */
	public ModuleController appLoader = new ModuleController();


	/**
	 * Rebuilds the module index from scratch and reopens the current document from it. Each
	 * module-typed setting is looked up again by file name, because the records it held came from
	 * the old index; a setting whose record is gone ends up with whatever resolveModule returns
	 * for that name, an empty one with what it returns for none. Requires a live activity stored
	 * under "app" in activityRefs.
	 */
	public static void restoreBibleView() {
		// Clearing both cached folders forces getSearchPaths to compute them again, so the rebuilt
		// index sees folders added or removed since the last scan.
		BibleFolderFinder.cachedSearchPaths = null;
		BibleFolderFinder.writableDir = null;
		BibleFolderFinder.getSearchPaths();
		ModuleIndexer.buildIndex(new ProgressLogListener());
		for (ModuleSetting setting : ModuleSetting.values()) {
			if (setting.valueType == ModuleRecord.class) {
				ModuleRecord rec = setting.getModuleValue();
				if (rec != null) {
					setting.value = setting.resolveModule(rec.getUpperFileName());
				} else {
					setting.value = setting.resolveModule(null);
				}
			}
		}
		final MobBibelActivity activity = (MobBibelActivity) ((WeakReference) activityRefs.get("app")).get();
		BibleView view = activity.bibleView;
		// With nothing open, what the start would open is opened, if there is anything.
		if (view.documentModel == null) {
			ModuleRecord start = startupModule();
			if (start != null) {
				view.setModule(PoolManager.openReader(start), start, ModuleIndexer.getBibleSet().findByName(start.getUpperFileName()) != null);
			}
			return;
		}
		// The name and kind are read before close, because the lookup below still needs them after
		// the model is closed.
		String modName = view.documentModel.module.getUpperFileName();
		boolean isBible = view.documentModel.isBible;
		view.documentModel.close();
		// The lookup uses the same list the module came from, so a Bible name is matched only
		// against Bibles and a text name only against texts.
		TextInfoList infoList;
		if (isBible) {
			infoList = ModuleIndexer.getBibleSet();
		} else {
			infoList = ModuleIndexer.getTextSet();
		}
		ModuleRecord moduleRecord = infoList.findByName(modName);
		// The open module left the index with its folder: what the start would open instead, or
		// nothing, as at a start with no modules
		if (moduleRecord == null) {
			moduleRecord = startupModule();
			if (moduleRecord == null) {
				view.documentModel = null;
				return;
			}
			// A replacement from startupModule may be either kind, so its kind is taken again from
			// the Bible set.
			isBible = ModuleIndexer.getBibleSet().findByName(moduleRecord.getUpperFileName()) != null;
		}
		view.setModule(PoolManager.openReader(moduleRecord), moduleRecord, isBible);
	}

	/**
	 * The module the start opens; null when the settings name none, as with nothing indexed.
	 */
	public static ModuleRecord startupModule() {
		InitialPosition ip = InitialPosition.getInstance();
		ModuleRecord startupModule;
		// A pending name overrides every setting and is cleared as it is read, so it affects only
		// one start.
		if (ip.pendingName != null) {
			startupModule = AppContext.findModule(ip.pendingName, false, true);
			ip.pendingName = null;
		} else {
			ModuleSetting startupSetting;
			// openLastBible is also a one-shot flag: it is reset to null once it has chosen the
			// last-used Bible.
			if (ip.openLastBible != null && ip.openLastBible.booleanValue()) {
				ip.openLastBible = null;
				startupSetting = ModuleSetting.MODULES_BIBLE_LASTUSED;
			} else if (ModuleSetting.ALWAYS_START_WITH_BIBLE.getBooleanValue()) {
				startupSetting = ModuleSetting.MODULES_BIBLE_DEFAULT;
				if (startupSetting.getModuleValue() == null) {
					startupSetting = ModuleSetting.MODULES_BIBLE_LASTUSED;
					if (startupSetting.getModuleValue() == null) {
						startupSetting = ModuleSetting.MODULES_TEXT_SELECTED;
					}
				}
			} else {
				startupSetting = ModuleSetting.MODULES_TEXT_SELECTED;
			}
			startupModule = startupSetting.getModuleValue();
		}
		// A pending name or a Bible setting that finds nothing: the selected text, as at a
		// plain start
		if (startupModule == null)
			startupModule = ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue();
		return startupModule;
	}

	/**
	 * Restores one back-stack record. The module is switched first, when its upper file name
	 * differs from the open one, so the search and the jump both act on the restored document. The
	 * settings are then saved, the stored search is rerun (or an empty query when none is stored)
	 * and the record's paragraph is shown.
	 */
	public void restoreHistoryEntry(final HistoryRecord hst) {
		if (!hst.location.getUpperFileName().equals(bibleView.documentModel.module.getUpperFileName())) {
			appLoader.selectModule(hst.location, bibleView.documentModel.module, bibleView);
			AppSettings.save(getBaseContext());
		}
		// Text that is only whitespace counts as no search.
		if (hst.text != null && hst.text.trim().length() > 0) {
			bibleView.search(new QueryText(hst.text));
		} else {
			bibleView.search(new QueryText());
		}
		bibleView.gotoParagraph(hst.paragraph);
	}

	/**
	 * Reapplies language, orientation, book names and colours from the settings. It is called at
	 * the end of onCreate and after the settings screen returns. The text is rebuilt only when a
	 * module is open.
	 */
	public final void refreshSettings()
	{
		log.info("Refreshing settings");

		appLoader.setLanguage(getApplicationContext(), AppSettings.getLocale());

		setRequestedOrientation(ModuleSetting.UI_SCREEN_ORIENTATION.getInt());

		AssetLoader.loadBookNames(getResources());

		// Update Bibleview, when a module is open
		BibleView bView = this.bibleView;
		if (bView.documentModel != null) {
			bView.setBibHeader();
			bView.initText();
			bView.refreshLayout();
		}

		// Colours are read from COLOR_SETUP on every call, so a changed colour scheme applies
		// without restarting the screen.
		findViewById(R.id.content_main).setBackgroundColor(ModuleSetting.COLOR_SETUP.getColors().background);
		findViewById(R.id.MobbibelScreenSearchRow).setBackgroundColor(ModuleSetting.COLOR_SETUP.getColors().searchRowBackground);
		((TextView) findViewById(R.id.main_srch_text)).setTextColor(ModuleSetting.COLOR_SETUP.getColors().searchTextColor);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(R.layout.main_activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The toggle keeps the toolbar's drawer icon in step with the drawer. DrawerListener is
		// registered as a second, separate listener.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		drawer.addDrawerListener(new DrawerListener(this));
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Set up reference to this activity
		activityRefs.put("app", new WeakReference(this));

		appLoader.activity = this;

		appLoader.setLanguage(getApplicationContext(), AppSettings.getLocale());

		ReaderSession.resources = getResources();

		setRequestedOrientation(ModuleSetting.UI_SCREEN_ORIENTATION.getInt());

		Context appCtx = getBaseContext();
		// AppContext.context is also reset in onStart, each time the screen becomes visible again.
		AppContext.context = appCtx;

		// Hide the search row
		findViewById(R.id.MobbibelScreenSearchRow).setVisibility(View.GONE);

		// Create bible view
		presenter = new ContentViewer(this);
		// Presenter and view refer to each other: the presenter is built first, the view gets it,
		// and then the JS bridge is created around the view.
		bibleView = new BibleView(this, presenter);
		presenter.jsInterface = new BibleJsBridge(bibleView);
		BibleView view = this.bibleView;
		bibleView.setListener(this);

		// When no ModuleSelection comes back here, the full first-start loading below runs. When
		// one does come back, all of that loading is skipped and its loader is reused as is.
		ModuleSelection result = (ModuleSelection)getLastCustomNonConfigurationInstance();
		ModuleController.log.info("onCreate checking lastNonConfigurationInstance = " + result);
		if (result == null) {
			Context ctx = appLoader.activity.getBaseContext();
			AssetManager baseAssets = appLoader.activity.getAssets();
			Resources res = appLoader.activity.getResources();
			AssetLoader.initResources(ctx);
			AssetLoader.logInstallPaths();
			AssetLoader.markInitialized();
			AssetLoader.unpackAssets(baseAssets, res);
			AssetLoader.loadBookNames(res);
			AssetLoader.loadBibles(ctx);
			AssetLoader.loadXrefs(ctx);
			AppContext.context = ctx;
			ModuleProgressListener indexListener = new ModuleProgressListener(appLoader);
			// The index is built only when one of the three sets is missing, so sets already built
			// earlier in the same process are reused.
			if (ModuleIndexer.bibleSet == null || ModuleIndexer.textSet == null || ModuleIndexer.xrefSet == null) {
				ModuleIndexer.buildIndex(indexListener);
			}
			AssetLoader.loadModules(ctx);
			TextInfoList bibles = ModuleIndexer.getBibleSet();
			TextInfoList texts = ModuleIndexer.getTextSet();
			// With no Bibles and no texts, nothing is opened: result stays null and the view keeps
			// a null documentModel.
			if (bibles.count() == 0 && texts.count() == 0) {
				result = null;
			} else {
				ModuleRecord startupModule = startupModule();
				ModuleController.log.info(" *** startupModule " + startupModule.getUpperFileName());

				DictionaryLoader entry = PoolManager.openReader(startupModule);
				result = new ModuleSelection();
				result.loader = entry;
				result.module = startupModule;
			}
		}
		DictionaryLoader entry = result != null ? result.loader : null;
		if (entry != null) {
			try {
				ModuleRecord module = result.module;
				view.setModule(entry, module, ModuleIndexer.getBibleSet().findByName(module.getUpperFileName()) != null);
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.setClickable(true);
				view.setLongClickable(true);
				view.refreshLayout();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("failed to load", e);
			}
			// -1 means no stored position, and the view then stays where setModule left it.
			int paragraph = InitialPosition.getInstance().computeInitialParagraph(view.documentModel);
			if (paragraph != -1) {
				view.gotoParagraph(paragraph);
				ModuleController.log.info("Initial paragraph: " + paragraph);
			}
		}

		// Set up dismiss button
		if (this.findViewById(android.R.id.home) != null) {
			this.findViewById(android.R.id.home).setOnClickListener(new DismissPanelListener(this));
		}

		// Make the toolbar title clickable
		// The title view is read from a private Toolbar field by reflection. If the field does not
		// exist, the title only loses its click listener; any other failure is rethrown.
		try {
			Field titleField = Toolbar.class.getDeclaredField("mTitleTextView");
			titleField.setAccessible(true);
			TextView titleTextView = (TextView) titleField.get(toolbar);
			if (titleTextView != null) {
				titleTextView.setOnClickListener(new DismissListener(this));
			} else {
				log.info("Could not add title listener - is null");
			}
		} catch (NoSuchFieldException e) {
			log.info("Could not add title listener - is wrong version");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// OnClickListener for search row
		findViewById(R.id.main_srch_next).setOnClickListener(new NextVerseListener(this));
		findViewById(R.id.main_srch_prev).setOnClickListener(new PrevVerseListener(this));
		findViewById(R.id.main_srch_close).setOnClickListener(new ActionButtonListener(this));

		// Set up context menu
		registerForContextMenu(bibleView);

		refreshSettings();

		InflaterHolder inflaterHolder = new InflaterHolder(this, getLayoutInflater());

		ModuleSetting.LASTVERSIONUSED.getStringValue();
		// Remove a leftover module file whose companion files are missing
		File folder = BibleFolderFinder.getSearchPaths()[0];
		File badFile = new File(folder, "MITTFOLK.KXM");
		File khmFile = new File(folder, "MITTFOLK.KHM");
		File kmmFile = new File(folder, "MITTFOLK.KMM");
		if (badFile.exists() && !khmFile.exists() && !kmmFile.exists()) {
			if (badFile.delete()) {
				InflaterHolder.log.info("Deleted bad file " + badFile);
			} else {
				InflaterHolder.log.info("Unable to delete bad file " + badFile);
			}
		}

		boolean showLocaleApplied = false;
		// On the first start, the first-startup dialog is shown, and the current version is
		// stored so the upgrade notice does not also appear.
		if (AppSettings.firstStart) {
			// On a first start the current version is recorded at once, which is why the else
			// branch's upgrade check cannot also fire on that start.
			showLocaleApplied = true;
			AppSettings.firstStart = false;
			ModuleSetting.LASTVERSIONUSED.value = BibleConfig.getAppVersion(MobBibelActivity.this);
		}
		if (showLocaleApplied) {
			new AlertDialog.Builder(MobBibelActivity.this).setPositiveButton(android.R.string.ok, new StartupDialogListener(inflaterHolder, 1, this, null)).setNegativeButton(android.R.string.cancel, new StartupDialogListener(inflaterHolder, 0, this, null)).setMessage(R.string.firstStartupInfo).create().show();
		} else {
			boolean showUpgradeNotice = false;
			//Check if upgrade
			if (ModuleSetting.LASTVERSIONUSED.getStringValue() == null || !ModuleSetting.LASTVERSIONUSED.getStringValue().equals(BibleConfig.getAppVersion(MobBibelActivity.this))) {
				showUpgradeNotice = true;
				ModuleSetting.LASTVERSIONUSED.value = BibleConfig.getAppVersion(MobBibelActivity.this);
			}
			if (showUpgradeNotice) {
				new AlertDialog.Builder(MobBibelActivity.this).setPositiveButton(android.R.string.ok, new StartupDialogListener(inflaterHolder, 0, this, null)).setMessage(R.string.upgradeNoticeText).create().show();
			}
		}
		Intent intent = getIntent();

		// The launching intent is handled the same way as one delivered later through onNewIntent,
		// so a search can open this screen directly.
		handleSearchIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		InitialPosition.getInstance();
		// Clearing the shared instance ties InitialPosition to this activity, together with the
		// pendingName and openLastBible fields that startupModule reads.
		InitialPosition.instance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		setRequestedOrientation(ModuleSetting.UI_SCREEN_ORIENTATION.getInt());
		ContentViewer viewer = presenter;
		// Only the first resume does the setup. Posting the setup task before draining the queue
		// means the handler runs it ahead of every queued script, since its posts run in order.
		if (!viewer.ready) {
			viewer.ready = true;
			viewer.handler.post(new WebViewSetupTask(viewer));
			// Run the scripts queued before the view was ready
			while (!viewer.pendingCalls.isEmpty()) {
				String script = viewer.pendingCalls.poll();
				viewer.handler.post(new DeferredJsTask(viewer, script));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppContext.context = getBaseContext();
	}

	/**
	 * Writes "hit of count" into the search row. The hit is the 1-based rank of the search hit
	 * nearest the current verse; a verse at or before the first hit gives rank 1, and one past the
	 * last hit gives the last.
	 */
	public final void updateSearchStatus() {
		TextView srchText = (TextView) findViewById(R.id.main_srch_text);
		Bitmap bitmap = bibleView.bitmap;
		int current = bibleView.currentVerse;
		int hit = bitmap.first();
		// Hits 10 and 30 with current 22: 22-10=12 is not less than 30-22=8, so 30 is used. With
		// current 18, 8 is less than 12, so 10 is used. On a tie the later hit wins.
		if (current > hit) {
			int previous = 0;
			// Find the hit closest to the current paragraph
			while (true) {
				if (hit >= current) {
					if (hit > current && current - previous < hit - current) {
						hit = previous;
					}
					break;
				}
				int next = bitmap.next(hit + 1);
				if (next == -1) {
					break;
				}
				previous = hit;
				hit = next;
			}
		}
		// rankOf is zero-based, so 1 is added for display.
		hit = bitmap.rankOf(hit) + 1;

		String text;
		// A named search uses the first format and shows the name; otherwise the second format
		// shows the searched value.
		if (searchState.name != null) {
			text = String.format(getResources().getString(R.string.search_status_format1), new Object[]{"" + hit, Integer.valueOf(searchState.count), searchState.name});
		} else {
			text = String.format(getResources().getString(R.string.search_status_format2), new Object[]{"" + hit, Integer.valueOf(searchState.count), searchState.value});
		}
		srchText.setText(text);
	}

	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them. Codes
	 * without a case there fall through to the default branch.
	 */
	private static final int ACTIVITY_CONFIG = 0;
	private static final int ACTIVITY_LOOKUP = 1;
	private static final int ACTIVITY_HELP = 2;
	private static final int ACTIVITY_GOTOTEXT = 3;
	private static final int ACTIVITY_SEARCH = 6;
	private static final int ACTIVITY_TEXTINFO = 7;
	private static final int ACTIVITY_BOOKMARK = 8;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case ACTIVITY_SEARCH:
				// The search screen leaves its query in the static SearchActivity.searcher, and it
				// is read only when the result is OK.
				if (resultCode == RESULT_OK) bibleView.search(SearchActivity.searcher);
				break;
			case ACTIVITY_CONFIG:
				getBaseContext();
				SharedPreferences prefs = AppSettings.preferences;
				// Every persistent setting is reloaded from the stored preferences, so changes
				// made on the settings screen apply before refreshSettings redraws.
				for (ModuleSetting setting : ModuleSetting.values()) {
					if (setting.persistent) {
						setting.load(prefs);
					}
				}
				refreshSettings();
				break;
			case ACTIVITY_HELP:
				break;
			case ACTIVITY_LOOKUP:
				// A result such as lookup:bible#120 first switches to the last-used Bible when a
				// text is open, then jumps to paragraph 120. The fragment must be a paragraph
				// number.
				if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("lookup")) {
					if ("bible".equals(intent.getData().getSchemeSpecificPart()) && !bibleView.documentModel.isBible) {
						appLoader.selectModule(ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue(), bibleView.documentModel.module, bibleView);
						AppSettings.save(getBaseContext());
					}
					int paragraph = Integer.parseInt(intent.getData().getFragment());
					pushHistory(bibleView.currentVerse, "GO");
					bibleView.gotoParagraph(paragraph);
				} else if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("underlines")) {
					pushHistory(bibleView.currentVerse, "GO");
					BibleView bView = bibleView;
					// Underlines exist only for Bibles. They are shown as a search result in mode
					// 3: the first underlined verse becomes current, and the highlight is " " only
					// while initText runs.
					if(bView.documentModel.isBible) {
						Bitmap bitmap = bView.underlineStore.underlines;
						if (bitmap.count > 0) {
							bView.setCurrentVerse(bitmap.first());
							bView.bitmap = bitmap;
							bView.highlight = " ";
							bView.initText();
							bView.highlight = null;
							bView.refreshLayout();
							String suffix = bView.getResources().getString(R.string.search_suffix_underlines);
							((MobBibelActivity) bView.listener).setSearchState(3, bitmap.count, suffix, null, true);
						}
					}
				} else if (intent != null && intent.getData() != null) {
					System.out.println("Unknown SSP " + intent.getData().getSchemeSpecificPart());
				}
				break;
			case ACTIVITY_GOTOTEXT: {
				// These branches return instead of breaking, so no history is pushed when nothing
				// is chosen or when one of the two help actions is picked.
				if (intent == null || intent.getData() == null) {
					return;
				}
				String data = intent.getData().getSchemeSpecificPart();
				if ("helpontexts_UNLOCK_TEXTS".equals(data)) {
					startActivity(new Intent("no.veldatro.db.mobile.intent.action.MODULE_PASSWORD"));
					return;
				} else if ("helpontexts_TRANSFER_FROM_PC".equals(data)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_url_help_memcard))));
					return;
				} else {
					// History is pushed both before and after the switch, so the history list can
					// return to either position.
					pushHistory(bibleView.currentVerse, "MOD");
					boolean printErrors = true;
					// The fragment carries the chosen module's name. Lookup errors are reported,
					// because printErrors is passed for both flags.
					ModuleRecord resultModule = AppContext.findModule(intent.getData().getFragment(), printErrors, printErrors);
					appLoader.selectModule(resultModule, bibleView.documentModel.module, bibleView);
					AppSettings.save(getBaseContext());
				}
				pushHistory(bibleView.currentVerse, "MOD");
				bibleView.invalidate();
				break;
			}
			case ACTIVITY_BOOKMARK: {
				if (intent == null || intent.getData() == null) {
					return;
				}
				log.info("bookmark was: " + intent.getData().getFragment());
				BookmarkStore bStore = AppSettings.bookmarkStore;
				// Bookmarks are keyed by module name, or "BIBLE" for one shared by all Bibles, as
				// ctx_bookmark_set stores them.
				Bookmark bookmark = (Bookmark) bStore.bookmarks.get(intent.getData().getFragment());
				pushHistory(bibleView.currentVerse, "MOD");
				// A "BIBLE" bookmark while a Bible is open, or a bookmark for the open module,
				// needs no switch. A "BIBLE" bookmark while a text is open switches to the
				// last-used Bible.
				if (!bookmark.name.equals(bibleView.documentModel.module.getUpperFileName()) && (!bookmark.name.equals("BIBLE") || !bibleView.documentModel.isBible)) {
					String textToSelect = bookmark.name.equals("BIBLE")
							? ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue().getUpperFileName() :
							bookmark.name;
					ModuleRecord resultModule = AppContext.findModule(textToSelect, true, true);
					appLoader.selectModule(resultModule, bibleView.documentModel.module, bibleView);
					AppSettings.save(getBaseContext());
				}
				bibleView.gotoParagraph(bookmark.position);
				pushHistory(bibleView.currentVerse, "MOD");
				bibleView.invalidate();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Shows outgoing references, which are Bible verses, in a Bible. The open module is used if it
	 * is a Bible; otherwise the last-used Bible, and then the index's default. Nothing happens
	 * when the list is empty or no Bible is found.
	 */
	public void openXrefsOut(Bitmap verses) {
		ModuleRecord findmod;
		if(bibleView.documentModel.isBible) {
			findmod = bibleView.documentModel.module;
		}else {
			findmod = null;
			if(ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue() != null) {
				findmod = ModuleSetting.MODULES_BIBLE_LASTUSED.getModuleValue();
			}
			if(findmod == null){
				findmod = ModuleIndexer.getBibleSet().findDefault();
			}
		}
		if(verses.count > 0 && findmod != null){
			// History is pushed before the switch, so back returns to the text the references came
			// from.
			pushHistory(bibleView.currentVerse, "MOD");
			appLoader.selectModule(findmod, bibleView.documentModel.module, bibleView);
			AppSettings.save(getBaseContext());
			BibleView bView = bibleView;
			bView.setCurrentVerse(verses.first());
			bView.bitmap = verses;
			bView.selection.result = null;
			bView.highlight = null;
			String suffix = bView.getResources().getString(R.string.search_suffix_xout);
			((MobBibelActivity) bView.listener).setSearchState(4, verses.count, suffix, null, true);
			bView.setBibHeader();
		}
	}

	/**
	 * Lists cross-references for selectedVerse in the open Bible. History is pushed even when the
	 * list is empty.
	 */
	public void openXrefs(Bitmap verses) {
		pushHistory(bibleView.currentVerse, "ACT");
		BibleView bView = bibleView;
		// With nothing to show, the title tells apart a missing cross-reference module from a
		// verse without references.
		if(verses.count == 0) {
			String message;
			if(bView.xrefModule == null) {
				message = bView.getResources().getString(R.string.no_xref_module);
			} else {
				message = bView.getResources().getString(R.string.no_xrefs);
			}
			((MobBibelActivity) bView.listener).setSearchText(message, bView.documentModel.module);
		} else {
			bView.setCurrentVerse(verses.first());
			bView.textBuffer.selectVerse(selectedVerse);
			bView.bitmap = verses;
			bView.selection.result = null;
			// The highlight is the text buffer formatted for selectedVerse, selected on the line
			// above, not for the first listed verse.
			bView.highlight = bView.textBuffer.format(64);
			String suffix = bView.getResources().getString(R.string.search_suffix_xrefs);
			((MobBibelActivity) bView.listener).setSearchState(5, verses.count, suffix, null, true);
			bView.setBibHeader();
		}
	}

	@Override
	public void onBackPressed() {

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// An open drawer takes the back press and nothing else happens.
		if (drawer.isDrawerOpen(Gravity.START) == true) {
			drawer.closeDrawer(Gravity.START);
			return;
		}else if (history.items.size() > 0) {
			HistoryRecord hst = null;
			if(history.items.size() != 0) {
				// A record of the place shown, with no search to restore, is passed over, so one
				// press goes back to where the reader was before.
				do {
					hst = (HistoryRecord) history.items.remove(history.items.size() - 1);
				} while (history.items.size() > 0 && hst.text == null && bibleView.bitmap == null
						&& hst.paragraph == bibleView.currentVerse
						&& hst.location.getUpperFileName().equals(bibleView.documentModel.module.getUpperFileName()));
				// Taken after the pops and before restoreHistoryEntry, whose search and module
				// switch may push new records.
				int size = history.items.size();

				if (hst != null) {
					restoreHistoryEntry(hst);
				}

				for (ReaderSession session = history; session.items.size() > size;) {
					session.items.remove(session.items.size() - 1);
				}
				View v = findViewById(R.id.MobbibelScreenSearchRow);
				// The row follows the restored search mode: mode 1 hides it, any other mode shows
				// it.
				v.setVisibility(searchState.mode == 1 ? View.GONE : View.VISIBLE);
				v.setBackgroundColor(ModuleSetting.COLOR_SETUP.getColors().searchRowBackground);
			}
			return;
		}
		// A Bible's position is saved under "bib", shared by all Bibles. A text's position is
		// saved under the upper file name of the selected text.
		if (ModuleSetting.MODULES_TEXT_SAVEONCLOSE.getBooleanValue() && bibleView.documentModel != null) {
			if (bibleView.documentModel.isBible) {
				AppSettings.lastPositions.setPosition("bib", bibleView.currentVerse);
			} else if (ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue() != null) {
				AppSettings.lastPositions.setPosition(
						ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue().getUpperFileName(),
						bibleView.currentVerse
				);
			}
		}
		AppSettings.save(getBaseContext());

		// The position and settings are saved on every press that reaches here, including the
		// first one, which only shows the toast.
		if (lastBackPressTime < System.currentTimeMillis() - 4000) {
			toast = Toast.makeText(this, R.string.close_confirm, Toast.LENGTH_SHORT);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			if (toast != null) {
				toast.cancel();
			}
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

		final MenuItem searchItem = menu.findItem(R.id.main_search);
		SearchView searchView = (SearchView) searchItem.getActionView();

		// Linking the SearchView to this activity's searchable info lets a submitted query come
		// back as an ACTION_SEARCH intent, which handleSearchIntent handles.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setOnQueryTextListener(new MenuItemHolder(this, searchItem));

		// Keeps the search field expanded instead of collapsed to an icon.
		searchView.setIconifiedByDefault(false);

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		log.info("********** Config change - refresh");
	}

	public int[] mainMenuIds = {
			R.id.main_bibleverse,
			R.id.main_biblemodule,
			R.id.main_search_adv,
			R.id.main_bookmark,
			R.id.main_history,
			R.id.main_commonverses,
			R.id.main_textinfo,
			R.id.gmenu_config,
			R.id.gmenu_help,
	};

	public int[] contextMenuIds = {
			R.id.ctx_underline_item,
			R.id.ctx_bookmark_set,
			R.id.ctx_share,
			R.id.ctx_openmenu_xrefs,
			R.id.ctx_openmenu_xin,
			R.id.ctx_openmenu_xout,
			R.id.ctx_copy,
	};



	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Drawer items go through the same dispatcher as the options menu, and the drawer is
		// closed after any item.
		onOptionsItemSelected(item);
		((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the superclass consumes, such as the drawer toggle, are not handled again here.
		boolean retVal = super.onOptionsItemSelected(item);
		if (retVal) {
			return true;
		}

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.main_bibleverse: {
				startLookup(true);
				return true;
			}

			case R.id.main_textinfo: {
				Intent info = new Intent("no.veldatro.db.mobile.intent.action.TEXTINFO");
				info.putExtra("name", bibleView.documentModel.module.getTitle());
				info.putExtra("id", bibleView.documentModel.module.getUpperFileName());
				startActivityForResult(info, MobBibelActivity.ACTIVITY_TEXTINFO);
				return true;
			}

			case R.id.main_bookmark: {

				Intent i = new Intent("no.veldatro.db.mobile.intent.action.BOOKMARKS");
				startActivityForResult(i, MobBibelActivity.ACTIVITY_BOOKMARK);
				return true;
			}

			case R.id.main_biblemodule: {

				Intent i = new Intent("no.veldatro.db.mobile.intent.action.GOTOTEXT");
				startActivityForResult(i, MobBibelActivity.ACTIVITY_GOTOTEXT);
				return true;
			}

			case R.id.main_commonverses: {
				// Only switches when this module is not already open. It then jumps to the first
				// paragraph matching the fixed title string; a missing module or title leaves the
				// view unchanged.
				String newModuleName = "BIBELMIX.KXM";

				if(!newModuleName.equals(bibleView.documentModel.module.getUpperFileName())) {
					ModuleRecord resultModule = AppContext.findModule(newModuleName, false, true);
					if(resultModule != null) {
						appLoader.selectModule(resultModule, bibleView.documentModel.module, bibleView);
						AppSettings.save(getBaseContext());
						Integer position = bibleView.documentModel.findFirst("02 Hvor finner jeg ...?");
						if(position != null) {
							bibleView.gotoParagraph(position);
							bibleView.invalidate();
						}
					}
				}
				return true;
			}

			case R.id.main_history: {

				HistoryButtonListener listen = new HistoryButtonListener(this, this);
				listen.onClick(bibleView);
				return true;
			}

			case R.id.main_search: {

				startSearch(false);
				return true;
			}

			case R.id.main_search_adv: {

				startSearch(true);
				return true;
			}



			case R.id.ctx_copy: {
				ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				StringBuffer finalString = new StringBuffer();
				// Start and end are both selectedVerse, so the loop copies one verse and a
				// newline.
				for(int verse = selectedVerse; verse <= selectedVerse; verse++) {
					finalString.append(bibleView.loadVerse(verse).joinText());
					finalString.append(" \n");
				}
				String copyRef = finalString.toString();
				// The reference is only added for Bibles. Both ends are read from the same verse,
				// so book, chapter and verse match and the reference is the single format(96) of
				// that verse; the other branches handle ends that differ.
				if(bibleView.documentModel.isBible) {
					TextBuffer buffer1 = new TextBuffer();
					buffer1.selectVerse(selectedVerse);
					int startBook = buffer1.book;
					int startChapter = buffer1.chapter;
					int startVerse = buffer1.verse;
					buffer1.selectVerse(selectedVerse);
					int endBook = buffer1.book;
					int endChapter = buffer1.chapter;
					int endVerse = buffer1.verse;
					String bookName = null;
					if(startBook != endBook){
						buffer1.selectVerse(selectedVerse);
						String startName = buffer1.format(96);
						buffer1.selectVerse(selectedVerse);
						String endName = buffer1.format(96);
						bookName = startName + " - " +endName;
					}else{
						buffer1.selectVerse(selectedVerse);
						bookName = buffer1.format(96);
						if(startChapter != endChapter){
							buffer1.selectVerse(selectedVerse);
							String endName = buffer1.format(608);
							bookName = bookName + " - " +endName;
						}else if(startVerse != endVerse){
							buffer1.selectVerse(selectedVerse);
							String endStr = String.valueOf(buffer1.verse + 1);
							bookName = bookName+"-"+endStr;
						}

					}
					copyRef = String.format("%s (%s)", copyRef, bookName);
				}
				ClipData data = ClipData.newPlainText("DataBibelen Mobile", copyRef);
				clipBoard.setPrimaryClip(data);


				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(MobBibelActivity.this, getResources().getString(R.string.text_copy_toast), Toast.LENGTH_SHORT);
				toast.show();

				return true;
			}
			case R.id.ctx_underline_item: {
				// The underline bit follows the checkbox, and the page script redraws the
				// underlines before the file is written.
				UnderlineStore.getInstance().underlines.set(selectedVerse, ((CheckBox)item.getActionView()).isChecked());
				bibleView.runScript("IN_refreshunderlined()");
				UnderlineStore store = UnderlineStore.getInstance();
				BufferedOutputStream outputStream = null;
				// Write the underline data back to its file
				try {
					// The whole underline bitmap is rewritten to the store's file on every toggle.
					outputStream = new BufferedOutputStream(new FileOutputStream(store.file));
					outputStream.write(store.underlines.bits);
				} catch (RuntimeException e) {
					UnderlineStore.status = store.file + " not found";
					throw e;
				} catch (IOException e) {
					UnderlineStore.logger.log(Level.WARNING, "save failed", e);
					UnderlineStore.status = store.file + " save error: " + e;
				} finally {
					// A failed close is logged but not reported in the status.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
							UnderlineStore.logger.log(Level.WARNING, "close failed", e);
						}
					}
				}
				return true;
			}
			case R.id.ctx_share: {
				// Only the verse text is shared, with no reference added, unlike copy.
				app.model.text.TextBuffer buffer = bibleView.loadVerse(selectedVerse);

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, buffer.joinText());
				startActivity(Intent.createChooser(sendIntent, "Share using"));
				return true;
			}

			case R.id.ctx_openmenu_xrefs: {

				ModuleIndex store = TextStore.getInstance();
				ModuleRecord rec = ModuleSetting.MODULES_XREF_SELECTED.getModuleValue();

				// The list is read from the cross-reference module chosen in the settings. An
				// empty or null result opens nothing.
				Bitmap verses = ((TextStore) store).readXrfBitmap(rec, selectedVerse);
				if (verses != null && verses.count > 0) {
					openXrefs(verses);
				}
				return true;
			}

			case R.id.ctx_bookmark_set: {
				// A Bible bookmark uses the key "BIBLE", so there is one bookmark for all Bibles
				// and one per text. Setting a new one replaces the old one under that key.
				String module = null;
				if(bibleView.documentModel.isBible) {
					module = "BIBLE";
				}else {
					module = bibleView.documentModel.module.getUpperFileName();
				}
				BookmarkStore bookmarks = AppSettings.bookmarkStore;
				Integer position = selectedVerse;
				Bookmark bookmark = new Bookmark();
				bookmark.position = position;
				bookmark.name = module;
				bookmark.date = new Date();
				bookmarks.bookmarks.put(module, bookmark);
				AppSettings.save(getBaseContext());
				toast = Toast.makeText(MobBibelActivity.this, R.string.bookmark_toast, Toast.LENGTH_SHORT);
				toast.show();

				return true;
			}

			case R.id.ctx_openmenu_xin: {

				// The incoming-references dialog is built by a task run on the UI thread.
				Runnable runnable = new ReferencesDialogTask(MobBibelActivity.this, selectedVerse);
				runOnUiThread(runnable);

				return true;
			}

			case R.id.ctx_openmenu_xout: {
				ModuleIndex store = TextStore.getInstance();

				// Outgoing references are read for the open document; openXrefsOut switches to a
				// Bible before showing them.
				Bitmap verses = ((TextStore) store).readKimBitmap(bibleView.documentModel, selectedVerse);
				if (verses.count > 0) {
					openXrefsOut(verses);
				}
				return true;
			}

			case R.id.gmenu_config: {

				Intent i = new Intent("no.veldatro.db.mobile.intent.action.CONFIG");
				startActivityForResult(i, MobBibelActivity.ACTIVITY_CONFIG);

				return true;
			}

			case R.id.gmenu_help: {

				Intent i = new Intent("no.veldatro.db.mobile.intent.action.HELP");
				startActivityForResult(i, MobBibelActivity.ACTIVITY_HELP);

				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the default search request. The search key goes to the
		// superclass method directly instead.
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			super.onSearchRequested();
			return true;
		}

		return super.onKeyDown(keyCode, e);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see this one rather than the
		// launching intent.
		setIntent(intent);
		handleSearchIntent(intent);
	}

	public final void handleSearchIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String toFind = intent.getStringExtra(SearchManager.QUERY);
			// The query is added to the recent-suggestions provider before the search runs, so it
			// is offered again in the search field.
			new SearchRecentSuggestions(this, "no.veldatro.db.mobile.SearchSuggestProvider",
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(toFind, null);
			bibleView.search(new QueryText(toFind));
		}
	}

	// Called to grab the state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// Called to restore the state
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Appends a record of the current place: module, kind, paragraph, type, search name and, for
	 * texts, a label. A paragraph of -1 means the current verse.
	 */
	public void pushHistory(int paragraph, String type) {
		if(paragraph == -1){
			paragraph = bibleView.currentVerse;
		}
		HistoryRecord previous = null;
		String searchName = null;
		// Only a search whose mode maps to ordinal 1 stores its name; other records keep text
		// null, which restoreHistoryEntry treats as no search.
		if(searchState.mode != 0 && SearchModes.ordinal(searchState.mode) == 1){
			searchName = searchState.name;
		}
		ReaderSession session = history;
		DocumentModel document = bibleView.documentModel;
		ModuleRecord module = document.module;
		boolean isBible = document.isBible;
		ParagraphIndex index = bibleView.paragraphIndex;
		HistoryRecord record;
		// Reuse the oldest entry once the history is full
		if (session.items.size() >= 20) {
			record = (HistoryRecord) session.items.get(0);
			session.items.remove(0);
		} else {
			record = new HistoryRecord();
		}
		record.location = module;
		record.paragraph = paragraph;
		record.type = type;
		record.text = searchName;
		record.isBible = isBible;
		// Bibles get no label. A text's label comes from the paragraph index when it has one.
		if (isBible || index == null) {
			record.label = null;
		} else {
			record.label = index.textAt(paragraph);
			if (index.offsets != null) {
				for (int i = 1; i < index.offsets.length; i++) {
					if (index.offsets[i] > paragraph) {
						int sectionStart = index.offsets[i - 1];
						break;
					}
				}
			}
		}
		// A search record identical to the last one, with the same module, kind, paragraph and
		// type, is not added, so repeated searches at one place add one entry.
		if ("SRC".equals(type)) {
			if (session.items.size() > 0) {
				previous = (HistoryRecord) session.items.get(session.items.size() - 1);
			}
			if (previous != null) {
				System.err.println("CMP " + previous.format() + "  -vs-  " + record.format());
			}
			if (previous != null && record.location.getUpperFileName().equals(previous.location.getUpperFileName())
					&& previous.isBible == record.isBible && previous.paragraph == record.paragraph
					&& previous.type.equals(record.type)) {
				System.err.println("SIMILAR, not adding");
				return;
			}
		}
		session.items.add(record);
	}

	public void setSearchState(int mode, int count, String value, String name,
							   boolean pushHistory) {
		// The search row is only touched when the mode changes. Mode 1 hides it; any other mode
		// shows it.
		if (mode != searchState.mode) {
			View screenSearchRow = findViewById(R.id.MobbibelScreenSearchRow);
			screenSearchRow.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
			screenSearchRow.setBackgroundColor(ModuleSetting.COLOR_SETUP.getColors().searchRowBackground);
		}
		searchState.mode = mode;
		searchState.count = count;
		searchState.value = value;
		searchState.name = name;

		// Mode 1 has no status line to update.
		if (mode != 1) {
			updateSearchStatus();
		}

		if (pushHistory) {
			// The history type is the mode's name, which lets pushHistory apply its search-record
			// rules.
			pushHistory(bibleView.currentVerse, SearchModes.name(mode));
		}
	}

	/**
	 * Only the advanced search opens a screen, whose result arrives as ACTIVITY_SEARCH. The plain
	 * search goes through the toolbar SearchView.
	 */
	public void startSearch(boolean searchAdvanced) {
		if (searchAdvanced) {
			Intent search = new Intent("no.veldatro.db.mobile.intent.action.SEARCH");
			startActivityForResult(search, ACTIVITY_SEARCH);
		} else {
			log.info("Starting search (toolbar)");
		}
	}

	public void startLookup(boolean onlyBible) {
		Intent lookup = new Intent("no.veldatro.db.mobile.intent.action.LOOKUP");
		// A Bible, or onlyBible set to true, sends target "bible" and the verse number. A text
		// sends its name and the index of its current section, or "" without a paragraph index.
		lookup.putExtra("target", (bibleView.documentModel.isBible || onlyBible) ? "bible" : bibleView.documentModel.module.getUpperFileName());
		lookup.putExtra("current", (bibleView.documentModel.isBible || onlyBible) ? Integer.toString(bibleView.currentVerse) : bibleView.paragraphIndex == null ? "" : Integer.toString(bibleView.paragraphIndex.findOffsetIndex(bibleView.currentVerse)));
		startActivityForResult(lookup, ACTIVITY_LOOKUP);
	}

	public void setSearchText(final String searched, final ModuleRecord module) {
		// The title is set only when it changes; a null title is always set.
		if(searched != null && searched.equals(getSupportActionBar().getTitle())) {
			return;
		}
		getSupportActionBar().setTitle(searched);
	}
}
