/*
 * Extends the per-file module record with aliases, a short name and a version number; its
 * transient fields, such as the language name and file handles, are left out of Java
 * serialization.
 */
package app.module.index;

import app.dict.format.Bitmap;

import java.io.File;
import java.io.Serializable;

public class IndexedModule extends ModuleRecord implements Serializable {
	public String[] aliases;
	public transient String languageName;
	public String shortName;
	public transient Bitmap textBuffer;
	
	public transient File dataFile, indexFile;
	public transient File backupFile;
	public transient File auxFile;
	public transient File tempFile;
	public int versionNumber;
	
	public boolean hasAlias(String testShortName) {
		for (String name : aliases) {
			if (name.equalsIgnoreCase(testShortName)) {
				return true;
			}
		}
		return false;
	}
}
