/*
 * Keeps bookmarks in memory by name and mirrors them to preferences under "bookmarks2.<name>"
 * keys, with values of the form "position;epoch-millis". load adds entries on top of the map
 * without clearing it. save writes every entry and removes the key of any name mapped to null, and
 * getBookmarks likewise skips null entries.
 */
package app.bible.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class BookmarkStore {
	static Logger logger = Logger.getLogger(BookmarkStore.class.getName());
	public Map bookmarks = new HashMap();
	public BookmarkStore() {
	}
	public List getBookmarks() {
		List vec = new ArrayList();
		for (Iterator it = bookmarks.values().iterator(); it.hasNext();) {
			Bookmark entry = (Bookmark)it.next();
			if (entry != null) vec.add(entry);
		}
		return vec;
	}
	public void load(SharedPreferences pref) {
		Map all=pref.getAll();
		for (Object obj:all.keySet()) {
			String key=(String)obj;
			if (key.startsWith("bookmarks2.")) {
				String name=key.substring("bookmarks2.".length());
				String value=(String)all.get(key);
				if (value==null || value.length()==0) continue;
				Bookmark e = new Bookmark();
				// Each value must hold a parseable int and long around a semicolon; anything else
				// throws out of load, and so out of AppSettings.load.
				String[] tokens = value.split(";");
				e.position = Integer.parseInt(tokens[0]);
				e.name = name;
				e.date = new Date(Long.parseLong(tokens[1]));
				bookmarks.put(name, e);
			}
		}
	}
	public void save(SharedPreferences.Editor edit) {
		for (Iterator it=bookmarks.entrySet().iterator();it.hasNext();) {
			Map.Entry mentry=(Map.Entry)it.next();
			if (mentry.getValue()==null) {
				edit.remove("bookmarks2."+mentry.getKey());
			} else {
				edit.putString("bookmarks2."+mentry.getKey(),
					""+((Bookmark)mentry.getValue()).position+";"+((Bookmark)mentry.getValue()).date.getTime());
			}
		}
	}
}
