/*
 * Shows a dialog of where a verse leads. The verse is loaded into a LookupActivityHolder, and its
 * paragraph anchor, not the field verse, is used for every lookup. For a Bible, each text flagged
 * for the anchor becomes an item, and a cross-reference item is added when a module is selected.
 * For other documents, a non-empty outgoing bitmap is passed straight to openXrefsOut and no
 * dialog is shown. Otherwise the dialog opens with the no-reference title and may have no items.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import java.util.ArrayList;

import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.viewer.BibleView;

import app.bible.index.TextStore;
import app.bible.settings.ModuleSetting;
import app.dict.format.Bitmap;
import app.dict.format.TextBuffer;
import app.lookup.menu.LookupActivityHolder;
import app.lookup.menu.LookupClickListener;
import app.lookup.menu.LookupItem;
import app.lookup.menu.LookupMenuAdapter;
import app.model.DocumentModel;
import app.module.index.ModuleIndex;
import app.module.index.ModuleRecord;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Popup menu showing references from current verse.
 */
public class ReferencesDialogTask implements Runnable {
	public final MobBibelActivity activity;
	public final int verse;

	public ReferencesDialogTask(MobBibelActivity activity, int verse) {
		this.activity = activity;
		this.verse = verse;
	}

	@Override
	public void run() {
		BibleView bibleView = activity.bibleView;
		DocumentModel documentModel = bibleView.documentModel;

		app.model.text.TextBuffer cur = bibleView.loadVerse(verse);
		LookupActivityHolder lookupContext = new LookupActivityHolder(activity, activity, documentModel, cur);

		boolean bibleDocument = lookupContext.document.isBible;
		ArrayList<LookupItem> menuItems = new ArrayList<LookupItem>();
		String title;
		if (bibleDocument) {
			ModuleIndex index = TextStore.getInstance();
			// This local hides the field verse; it holds the loaded paragraph's anchor.
			int verse = lookupContext.paragraph.anchor;
			ModuleRecord[] items = ((TextStore) index).findTextsWithFlag(verse);
			for (ModuleRecord item : items) {
				// Uri.fromParts builds scheme "xin", the upper file name as the scheme-specific
				// part and the anchor as the fragment, e.g. fragment "1200" for anchor 1200.
				LookupItem mi = new LookupItem(item.getTitle(), android.R.drawable.ic_media_play, new Intent("android.intent.action.VIEW", Uri.fromParts("xin", item.getUpperFileName(), String.valueOf(lookupContext.paragraph.anchor))));
				menuItems.add(mi);
			}
			{
				ModuleSetting xrefsSetting = ModuleSetting.MODULES_XREF_SELECTED;
				if (xrefsSetting.getModuleValue() != null) {
					Bitmap bm = ((TextStore) index).readXrfBitmap(xrefsSetting.getModuleValue(), lookupContext.paragraph.anchor);
					// The item is added for any non-null bitmap, so its title can show a count of
					// 0.
					if (bm != null) {
						int num = bm.count;
						String xrefsTitle = String.format(lookupContext.activity.getString(R.string.referencesmenu_xrefs), Integer.valueOf(num));
						LookupItem mi = new LookupItem(xrefsTitle, 0, new Intent("android.intent.action.VIEW", Uri.parse("xrefs:" + lookupContext.paragraph.anchor)));
						menuItems.add(mi);
					}
				}
			}
			TextBuffer tb = new TextBuffer();
			tb.selectVerse(lookupContext.paragraph.anchor);
			title = tb.format(96);
		} else {
			ModuleIndex index = TextStore.getInstance();
			DocumentModel document = lookupContext.document;
			int verse = lookupContext.paragraph.anchor;
			Bitmap bm = ((TextStore) index).readKimBitmap(document, verse);
			int num = bm.count;
			if (num > 0) {
				// The return skips building the dialog.
				lookupContext.bibleActivity.openXrefsOut(bm);
				return;
			} else {
				// A null title makes the dialog use referencesmenu_title_noref below.
				title = null;
			}
		}

		Activity context = lookupContext.activity;
		// The listener and the adapter share the same list, so a clicked position maps to the same
		// LookupItem.
		LookupClickListener menuClickListener = new LookupClickListener(lookupContext, menuItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Resources resources = context.getResources();
		if (title != null) {
			title = String.format(resources.getString(R.string.referencesmenu_title), title);
			builder.setTitle(title);
		} else {
			builder.setTitle(resources.getString(R.string.referencesmenu_title_noref));
		}
		builder.setAdapter(new LookupMenuAdapter(context, menuItems), menuClickListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
