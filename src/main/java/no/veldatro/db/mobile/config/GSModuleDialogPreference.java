/*
 * A list preference whose entries are module titles and whose stored values are the matching
 * upper-case file names; persistString also keeps the value it stores in moduleName.
 */
package no.veldatro.db.mobile.config;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.bible.index.TextInfoList;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;

import java.util.List;

/**
 * Picks one module by title and stores its upper-case file name under the key: the Bibles for
 * "modules.bible.default", the cross-reference modules for "modules.xref.selected2".
 */
public class GSModuleDialogPreference extends ListPreference {
	public List<ModuleRecord> modules;
	/** The stored file name, set before it is written, so change listeners read the new one. */
	public String moduleName;

	public GSModuleDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Any key other than "modules.xref.selected2" gets the Bible set.
		TextInfoList set = "modules.xref.selected2".equals(getKey()) ? ModuleIndexer.xrefSet : ModuleIndexer.getBibleSet();
		modules = set.items;
		// Both arrays are filled from the same list in the same order, so entry i, value i and
		// modules.get(i) are one module; an empty set gives an empty list.
		String[] titles = new String[modules.size()];
		String[] names = new String[modules.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = modules.get(i).getTitle();
			names[i] = modules.get(i).getUpperFileName();
		}
		setEntries(titles);
		setEntryValues(names);
	}

	@Override
	protected boolean persistString(String value) {
		moduleName = value;
		return super.persistString(value);
	}
}
