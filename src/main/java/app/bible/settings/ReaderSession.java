/*
 * Lazily created shared holder of the reading history as HistoryRecord items, plus static
 * Resources used to label them.
 */
package app.bible.settings;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class ReaderSession {
	public static ReaderSession instance=null;
	public List items = new ArrayList();
	public static ReaderSession getInstance() {
		if (instance==null) {
			instance = new ReaderSession();
		}
		return instance;
	}
	public static Resources resources;
}
