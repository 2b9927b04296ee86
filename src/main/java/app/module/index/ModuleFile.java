/*
 * Pairs a found module file with an optional language code, which the one-argument constructor
 * leaves null.
 */
package app.module.index;

import java.io.File;

public class ModuleFile {
	public File file;
	public String langCode;
	
	public ModuleFile(File file) {
		this.file = file;
		this.langCode = null;
	}
	
	public ModuleFile(File file, String langCode) {
		this.file = file;
		this.langCode = langCode;
	}
}
