/*
 * Remembers the last paragraph per module name in two parallel lists kept index-aligned. It
 * round-trips them through preferences as "last_position.<n>" keys holding "name;paragraph".
 * Lookups are a linear scan with exact string matching.
 */
package app.bible.settings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LastPositionStore {
	public static Logger logger = Logger.getLogger(LastPositionStore.class.getName());
	public List names = new ArrayList();
	public List positions = new ArrayList();

	public LastPositionStore() {
	}
	public int indexOf(String key) {
		for (int i=0; i<names.size(); i++) {
			if (key.equals(names.get(i))) return i;
		}
		return -1;
	}

	public void load(SharedPreferences pref) {
		Map all=pref.getAll();
		for (Object obj:all.keySet()) {
			String key=(String)obj;
			if (key.startsWith("last_position.")) {
				String value=(String)all.get(key);
				if (value==null || value.length()==0) continue;

				String[] tokens=value.split(";");
				// When two stored keys carry the same name, only the first one read is kept.
				if (indexOf(tokens[0])==-1) {
					names.add(tokens[0]);
					positions.add(Integer.parseInt(tokens[1]));
				}
			}
		}
	}
	public void save(SharedPreferences.Editor edit) {
		for (Iterator it=names.iterator();it.hasNext();) {
			String key=(String)it.next();
			int idx=indexOf(key);
			String value=key+";"+positions.get(idx);
			// Keys are numbered by list order, e.g. names [bib, NOTES] with positions [120, 5]
			// give last_position.0="bib;120" and last_position.1="NOTES;5".
			edit.putString("last_position."+idx, value);
		}
	}
	public void setPosition(String name, int paragraph) {
		int index=indexOf(name);
		// Unknown names are appended to both lists together, keeping them aligned.
		if (index==-1) {
			names.add(name);
			positions.add(new Integer(paragraph));
			logger.info("Added lastposition paragraph = "
				+paragraph
				+" for "+name);
		}
		else {
			positions.set(index, new Integer(paragraph));
			logger.info("Setting lastposition paragraph = "
				+(index==-1 ? -1 : positions.get(index))
				+" for "+name);
		}
	}
}
