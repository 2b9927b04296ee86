/*
 * Lazily creates one shared store pairing an in-memory underline Bitmap with the file
 * "underlne.hmp" in the writable folder; construction names the file without opening it.
 */
package app.bible.settings;

import app.dict.format.Bitmap;
import app.storage.BibleFolderFinder;

import java.io.File;
import java.util.logging.Logger;

public class UnderlineStore {
	public static String status;
	public static Logger logger=Logger.getLogger(UnderlineStore.class.getName());
	public static UnderlineStore instance=null;
	public Bitmap underlines;
	public File file;
	public UnderlineStore() {
		File f = new File(BibleFolderFinder.getWritableDir(), "underlne.hmp");
		underlines=new Bitmap(31168);
		file=f;
	}
	public static UnderlineStore getInstance() {
		if (instance==null) {
			instance=new UnderlineStore();
		}
		return instance;
	}
}
