/*
 * Lists the three module kinds, each tied to the scanner that ModuleIndexer calls to find that
 * kind's files under the search paths.
 */
package app.module.index;

import app.bible.index.AllowedFilesLocator;
import app.bible.index.BibleFileFinder;
import app.bible.index.ExtensionFileFinder;

public enum ModuleKind {
	BIBLE(1, new BibleFileFinder(), null),
	TEXT(2, new ExtensionFileFinder(".kxm"), null),
	XREF(3, new AllowedFilesLocator(), null);

	
	ModuleKind(int id, ModuleScanner scanner, Object extra) {
		this.scanner = scanner;
		this.extra = null;
	}
	
	public ModuleScanner scanner;
	public Object extra;
}
