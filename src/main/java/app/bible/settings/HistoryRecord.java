/*
 * One reading-history entry; format renders it as e.g. "{FILE,true,120,GO,text}", using the
 * module's upper file name.
 */
package app.bible.settings;

import app.module.index.ModuleRecord;

public class HistoryRecord {
	public ModuleRecord location;
	public boolean isBible;
	public int paragraph;
	public String type;
	public String text;
	public String label;
	public String format() {
		return "{"+location.getUpperFileName()+","+isBible+","+paragraph+","+type+","+text+"}";
	}
}
