package app.module.index;

import java.io.File;
import java.io.Serializable;

public class ModuleRecord implements Serializable {
	public int serial;
	
	public static int nextSerial=0;
	
	public ModuleKind kind; // points to singleton object which is unique
	public File file;
	public String label;
	public String title;
	public long size, modified;
	
	/**
	 * Records of the same file are equal, whichever indexing run made them.
	 */
	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof ModuleRecord)) {
			return false;
		}
		ModuleRecord other = (ModuleRecord) _other;
		return other.file == null ? file == null : other.file.equals(file);
	}
	
	@Override
	public int hashCode() {
		return file == null ? 0 : file.hashCode();
	}
	
	public ModuleRecord() {
		// Every new record takes the next serial number.
		synchronized (ModuleRecord.class) {
			serial = nextSerial++;
		}
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	public String getUpperFileName() {
		return file.getName().toUpperCase();
	}
	
	public String getTitle() {
		return this.title;
	}
}
