/*
 * Turns the navigation drawer into a context menu for one verse, then opens it. It hides the main
 * items and shows the context items, which DrawerListener reverses on close, and stores the verse
 * as the activity's selectedVerse. For a Bible document it sets the underline switch, the
 * cross-reference entry and the incoming-texts entry. For other documents only the outgoing entry
 * is shown, based on the document's bitmap. The counts in the titles come from the TextStore
 * singleton.
 */
package app.ui;

import android.view.Gravity;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import no.veldatro.db.mobile.MobBibelActivity;

import app.bible.index.TextStore;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.dict.format.Bitmap;
import app.module.index.ModuleIndex;
import app.module.index.ModuleRecord;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Update menu items visibility. Should run on GUI thread.
 */
public class MenuUpdateTask implements Runnable {
	public final MobBibelActivity activity;
	public final int verse;

	public MenuUpdateTask(MobBibelActivity activity, int verse) {
		this.activity = activity;
		this.verse = verse;
	}

	@Override
	public void run() {
		NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int i : activity.mainMenuIds) {
			navigationView.getMenu().findItem(i).setVisible(false);
		}
		for (int i : activity.contextMenuIds) {
			navigationView.getMenu().findItem(i).setVisible(true);
		}
		activity.selectedVerse = verse;
		// The casts below require the singleton to be a TextStore; any other ModuleIndex throws
		// ClassCastException.
		ModuleIndex index = TextStore.getInstance();
		if (activity.bibleView.documentModel.isBible) { // Xrefs
			MenuItem menuItem = navigationView.getMenu().findItem(R.id.ctx_underline_item);

			/* Toggle Switch */
			CompoundButton switchUnderline = (CompoundButton) menuItem.getActionView();
			// The old listener is removed first because setChecked fires the listener, which would
			// pass the item to onOptionsItemSelected as if the user had toggled it.
			switchUnderline.setOnCheckedChangeListener(null);
			switchUnderline.setChecked(UnderlineStore.getInstance().underlines.contains(verse));
			// Attached only after the initial state is set, so only real user toggles reach the
			// activity.
			switchUnderline.setOnCheckedChangeListener(new UnderlineToggleListener(this, menuItem));

			ModuleSetting xrefsSetting = ModuleSetting.MODULES_XREF_SELECTED;
			// With no cross-reference module selected, the entry is hidden without reading a
			// bitmap.
			if (xrefsSetting.getModuleValue() != null) {
				ModuleRecord record = xrefsSetting.getModuleValue();
				Bitmap bm = ((TextStore) index).readXrfBitmap(record, verse);
				// The count fills the title format, e.g. bm.count 3 puts 3 into ctxmenu_xrefs; a
				// count of 0 hides the entry.
				if (bm.count > 0) {
					navigationView.getMenu().findItem(R.id.ctx_openmenu_xrefs).setVisible(true);
					navigationView.getMenu().findItem(R.id.ctx_openmenu_xrefs).setTitle(String.format(activity.getResources().getString(R.string.ctxmenu_xrefs), bm.count));
				} else {
					navigationView.getMenu().findItem(R.id.ctx_openmenu_xrefs).setVisible(false);
				}
			} else {
				navigationView.getMenu().findItem(R.id.ctx_openmenu_xrefs).setVisible(false);
			}
			ModuleRecord[] items = ((TextStore) index).findTextsWithFlag(verse);
			// The title is set even when there are no texts, but the next line hides the entry
			// when items.length is 0.
			navigationView.getMenu().findItem(R.id.ctx_openmenu_xin).setTitle(String.format(activity.getResources().getString(R.string.ctxmenu_xin), Integer.valueOf(items.length)));
			navigationView.getMenu().findItem(R.id.ctx_openmenu_xin).setVisible(items.length > 0);
			// The outgoing entry is never shown for a Bible.
			navigationView.getMenu().findItem(R.id.ctx_openmenu_xout).setVisible(false);

		} else { // Ordbok
			navigationView.getMenu().findItem(R.id.ctx_underline_item).setVisible(false);
			navigationView.getMenu().findItem(R.id.ctx_openmenu_xrefs).setVisible(false);
			navigationView.getMenu().findItem(R.id.ctx_openmenu_xin).setVisible(false);

			Bitmap bm = ((TextStore) index).readKimBitmap(activity.bibleView.documentModel, verse);
			int num = bm.count;
			if (num > 0) {
				// Shown only when the bitmap count is above 0 and hasTransition also returns true
				// for this verse.
				navigationView.getMenu().findItem(R.id.ctx_openmenu_xout).setVisible(((TextStore) index).hasTransition(activity.bibleView.documentModel, verse));
				navigationView.getMenu().findItem(R.id.ctx_openmenu_xout).setTitle(String.format(activity.getResources().getString(R.string.ctxmenu_xout), num));
			} else {
				navigationView.getMenu().findItem(R.id.ctx_openmenu_xout).setVisible(false);
			}
		}
		// Opened only after every item is set, so the user never sees the old state.
		drawerLayout.openDrawer(Gravity.LEFT);
	}
}
