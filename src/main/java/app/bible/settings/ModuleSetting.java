/*
 * Each constant holds one setting's key, value type, default and a mutable current value that the
 * typed getters cast. load reads the value from preferences and save writes it back, both picking
 * the storage call from valueType, so a setting round-trips as a Boolean, a string, a ColorSetup
 * constant name or a module's upper-case file name. value is shared app-wide state per constant,
 * and calling a getter of the wrong type throws ClassCastException.
 */
package app.bible.settings;

import android.content.SharedPreferences;

import app.bible.core.ui.settings.ColorSetup;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.scan.AppContext;

/**
 * The persisted settings, each under its key in "MBConfig". Values are stored in the types the
 * preference screen writes: Boolean for check boxes, String for the rest; a module is stored by its
 * upper-case file name and resolved against the module index once that exists.
 */
public enum ModuleSetting {
	FONT_FACE("text.fontface", String.class, "Serif"),
	TEXT_SIZE("text.size", String.class, "100"),
	COLOR_SETUP("text.colors", ColorSetup.class, ColorSetup.BLACK_ON_WHITE),
	LOCALE_OVERRIDE("ui.locale", String.class, ""),
	UI_SCREEN_ORIENTATION("ui.orientation", String.class, "-1"),
	ALWAYS_START_WITH_BIBLE("modules.bible.alwaysstart", Boolean.class, Boolean.FALSE),
	MODULES_TEXT_SAVEONCLOSE("modules.text.saveonclose", Boolean.class, Boolean.TRUE),
	MODULES_EXTRA_DIRECTORY("modules.extradir", String.class, ""),
	MODULES_BIBLE_DEFAULT("modules.bible.default", ModuleRecord.class, null),
	MODULES_XREF_SELECTED("modules.xref.selected2", ModuleRecord.class, null),
	MODULES_BIBLE_LASTUSED("modules.bible.lastused", ModuleRecord.class, null),
	MODULES_TEXT_SELECTED("modules.text.selected", ModuleRecord.class, null),
	DEVOTIONAL_MODULE("modules.devotional", ModuleRecord.class, null),
	LASTVERSIONUSED("app.lastversion", String.class, null),
	MODULS_USERNAME("modules.username", String.class, null),
	MODULS_PASSWORD("modules.password", String.class, null);

	public final String key;
	public final Class valueType;
	public final Object defaultValue;
	public boolean persistent = true;
	/**
	 * Starts at the default, so module settings read null until a load resolves them.
	 */
	public Object value;

	ModuleSetting(String key, Class valueType, Object defaultValue) {
		this.key = key;
		this.valueType = valueType;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public String getStringValue() {
		return (String) value;
	}

	public ModuleRecord getModuleValue() {
		return (ModuleRecord) value;
	}

	public boolean getBooleanValue() {
		return (Boolean) value;
	}

	/**
	 * Parses the stored string, e.g. TEXT_SIZE "100" gives 100 and UI_SCREEN_ORIENTATION "-1"
	 * gives -1; null or non-numeric text throws NumberFormatException.
	 */
	public int getInt() {
		return Integer.parseInt((String) value);
	}

	public ColorSetup getColors() {
		return (ColorSetup) value;
	}

	/**
	 * A missing key gives the default. Modules resolve only once the index is built, so the load
	 * before indexing leaves them null and the load after it finds them.
	 */
	public void load(SharedPreferences prefs) {
		if (valueType == Boolean.class) {
			value = prefs.getBoolean(key, (Boolean) defaultValue);
			return;
		}
		// All non-Boolean settings are stored as strings.
		String stored = prefs.getString(key, null);
		if (valueType == ModuleRecord.class) {
			// The stored name is passed even when null, so a missing key still reaches
			// resolveModule's fallbacks.
			value = ModuleIndexer.isInitialized() ? resolveModule(stored) : null;
		} else if (stored == null) {
			value = defaultValue;
		} else {
			// valueOf takes the constant name that save writes, e.g. "WHITE_ON_BLACK"; any other
			// text throws IllegalArgumentException.
			value = valueType == ColorSetup.class ? ColorSetup.valueOf(stored) : stored;
		}
	}

	public void save(SharedPreferences.Editor editor) {
		if (valueType == Boolean.class) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value == null) {
			editor.remove(key);
		} else if (value instanceof ModuleRecord) {
			// The upper-case file name is the form resolveModule looks up again on load.
			editor.putString(key, ((ModuleRecord) value).getUpperFileName());
		} else {
			// Strings go in unchanged; a ColorSetup goes in as its constant name, the form valueOf
			// reads.
			editor.putString(key, value.toString());
		}
	}

	/**
	 * Finds the module stored under upperFileName: cross references in the xref set, others in the
	 * Bible set, then the text set. The open text and the last used Bible fall back to the default
	 * Bible, the open text then to the first text, so a first start opens something.
	 */
	public ModuleRecord resolveModule(String upperFileName) {
		ModuleRecord rec = null;
		if (upperFileName != null) {
			rec = this == MODULES_XREF_SELECTED ? ModuleIndexer.xrefSet.findByName(upperFileName)
					: AppContext.findModule(upperFileName, false, true);
		}
		// Only these two settings have fallbacks; the other module settings stay null when nothing
		// matches.
		if (rec == null && (this == MODULES_TEXT_SELECTED || this == MODULES_BIBLE_LASTUSED)) {
			rec = ModuleIndexer.getBibleSet().findDefault();
			// count() guards getItem(0) against an empty text set.
			if (rec == null && this == MODULES_TEXT_SELECTED && ModuleIndexer.getTextSet().count() > 0) {
				rec = ModuleIndexer.getTextSet().getItem(0);
			}
		}
		return rec;
	}
}
