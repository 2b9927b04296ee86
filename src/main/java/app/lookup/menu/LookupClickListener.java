package app.lookup.menu;

import android.content.DialogInterface;
import android.content.Intent;

import app.dict.format.Bitmap;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.bible.index.TextStore;
import app.pool.PoolManager;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;

import app.scan.AppContext;

import java.util.List;
import java.util.Objects;

import no.veldatro.db.mobile.MobBibelActivity;

/**
 * Handles a tap on a lookup menu entry. The entry intent's scheme picks the action: "xin" jumps to
 * a topic and "xrefs" opens cross-references. Any other scheme does nothing.
 */
public class LookupClickListener implements DialogInterface.OnClickListener {

	public final LookupActivityHolder host;

	public final List items;

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Intent intent = ((LookupItem) items.get(which)).intent;
		if ("xin".equals(intent.getScheme())) {
			// Read the specific topic
			int topicNumber = Integer.parseInt(intent.getData().getFragment());
			// The scheme-specific part names the target module, and the fragment read above is the
			// topic number. For example, "xin:MOD#12" gives module "MOD" and topic 12.
			String gotoModname = intent.getData().getSchemeSpecificPart();
			TextStore ts = (TextStore) TextStore.getInstance();
			ModuleRecord gotoModule = ModuleIndexer.getTextSet().findByName(
					gotoModname);
			Objects.requireNonNull(ts);
			IndexedModule indexedModule = (IndexedModule) gotoModule;
			// The pooled topic list is released in the finally block, so it returns to the pool
			// even if displayTopic throws. If no list is acquired, b stays null and nothing is shown.
			TopicList topics = PoolManager.openXin(gotoModule);
			Bitmap b;
			if (topics != null) {
				try {
					b = new Bitmap(indexedModule.versionNumber + 1);
					topics.displayTopic(topicNumber, b);
				} finally {
					PoolManager.release(topics);
				}
			} else {
				b = null;
			}
			// Navigation happens only when the topic has at least one position. The current
			// position is pushed first, so going back returns to where the user was before the
			// jump.
			if (b != null && b.count > 0) {
				// push the current position to the history
				MobBibelActivity activity = host.bibleActivity;
				activity.pushHistory(activity.bibleView.currentVerse, "ACT");

				// switch module if needed
				ModuleRecord currentModule = ModuleSetting.MODULES_TEXT_SELECTED
						.getModuleValue();
				// The module is reloaded only when none is selected or the upper file names
				// differ. Settings are then saved so the new selection persists.
				if (currentModule == null
						|| !gotoModule.getUpperFileName().equals(
								currentModule.getUpperFileName())) {
					activity.appLoader.selectModule(
							AppContext
									.findModule(gotoModule.getUpperFileName(), false, true),
							activity.bibleView.documentModel.module,
							activity.bibleView);
					AppSettings.save(activity.getBaseContext());
				}

				// display new position.
				activity.bibleView.setCurrentVerse(b.first());
				activity.bibleView.invalidate();
			}} else if ("xrefs".equals(intent.getScheme())) {
			// open the cross-references with the given id
			int xrefId = Integer.parseInt(intent.getData()
					.getSchemeSpecificPart());
			TextStore ts = (TextStore)TextStore.getInstance();
			ModuleRecord xreflist = ModuleSetting.MODULES_XREF_SELECTED.getModuleValue();
			// The lookup uses the currently selected cross-reference module. A null or empty
			// bitmap opens nothing.
			Bitmap b = ts.readXrfBitmap(xreflist, xrefId);
			if (b != null && b.count > 0) {
				host.bibleActivity.openXrefs(b);
			}
		}
	}

	public LookupClickListener(LookupActivityHolder host, List items) {
		super();
		this.host = host;
		this.items = items;
	}
}
