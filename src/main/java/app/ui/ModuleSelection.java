/*
 * Plain holder pairing a module record with its dictionary loader.
 */
package app.ui;

import app.dict.format.DictionaryLoader;
import app.module.index.ModuleRecord;

public class ModuleSelection {
    public ModuleRecord module;
    public DictionaryLoader loader;
}
