/*
 * Keeps favorite flags and a recently used list for modules, keyed by the upper-cased file name of
 * each ModuleRecord, and stores both as string entries in SharedPreferences. load and save map
 * favorites to "favorite.<NAME>" keys with value "1" and recents to "recent.<index>" keys.
 * getFavorites and getRecents turn stored names back into records by matching them against the
 * indexer's bible set and text set.
 */
package app.storage;

import android.content.SharedPreferences;

import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.bible.index.TextInfoList;
import app.selecttext.ui.ExtraTextModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class FavoritesStore {
    public static Logger logger = Logger.getLogger(FavoritesStore.class.getName());
    
    /**
     * Maps a name key to a Boolean; false entries are kept so that save can remove their
     * preference key.
     */
    public Map favorites;
    /**
     * Holds name keys in recency order; load fills gaps with empty strings.
     */
    public List recents;
    
    public FavoritesStore() {
        favorites = new HashMap();
        recents = new ArrayList();
    }
    
    /**
     * Upper-casing makes matching ignore case, so files named kjv and KJV share one entry.
     */
    public final String nameKey(ModuleRecord fr) {
        return fr.file.getName().toUpperCase();
    }
    
    public boolean isFavorite(ModuleRecord fr) {
        // An ExtraTextModule is never a favorite; a null fr fails instanceof and is caught by the
        // null check below.
        if (fr instanceof ExtraTextModule) {
            return false;
        }
        if (fr == null || fr.file == null || fr.file.getName() == null) {
            logger.severe("Invalid FR for " + fr);
            return false;
        }
        Boolean res = (Boolean) favorites.get(nameKey(fr));
        return res != null && res.booleanValue();
    }

    public List getFavorites() {
        List res = new ArrayList();

        TextInfoList bibleSet = ModuleIndexer.getBibleSet();
        TextInfoList textSet = ModuleIndexer.getTextSet();

        // Bible matches are collected first and text matches second, so all favorite bibles come
        // before texts. Order within each group follows HashMap iteration, and names with no
        // loaded record are skipped.
        for (Iterator iterator = favorites.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (!((Boolean) favorites.get(key)).booleanValue()) {
                continue;
            }
            for (int i = 0; i < bibleSet.count(); i++) {
                if (key.equals(nameKey(bibleSet.getItem(i)))) {
                    res.add(bibleSet.getItem(i));
                }
            }
        }
        for (Iterator iterator = favorites.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (!((Boolean) favorites.get(key)).booleanValue()) {
                continue;
            }
            for (int i = 0; i < textSet.count(); i++) {
                if (key.equals(nameKey(textSet.getItem(i)))) {
                    res.add(textSet.getItem(i));
                }
            }
        }
        return res;
    }
    
    public List getRecents() {
        List res = new ArrayList();
        
        TextInfoList bibleSet = ModuleIndexer.getBibleSet();
        TextInfoList textSet = ModuleIndexer.getTextSet();

        // The labeled continue stops at the first bible match, so the text set is searched only
        // when no bible matched. Padding entries ("") and unknown names add nothing.
        outer:
        for (int i = 0; i < recents.size(); i++) {
            for (int j = 0; j < bibleSet.count(); j++) {
                if (nameKey(bibleSet.getItem(j)) != null && nameKey(bibleSet.getItem(j)).equals(recents.get(i))) {
                    res.add(bibleSet.getItem(j));
                    continue outer;
                }
            }
            for (int j = 0; j < textSet.count(); j++) {
                if (nameKey(textSet.getItem(j)) != null && nameKey(textSet.getItem(j)).equals(recents.get(i))) {
                    res.add(textSet.getItem(j));
                    break;
                }
            }
        }
        
        return res;
    }
    
    public void load(SharedPreferences pref) {
        Map all = pref.getAll();

        for (Iterator iterator = all.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (!key.startsWith("favorite.")) {
                continue;
            }
            String name = key.substring("favorite.".length());
            String value = (String) all.get(key);
            // Any stored value other than "1" loads as false.
            favorites.put(name, Boolean.valueOf("1".equals(value)));
        }
        
        for (Iterator iterator = all.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (!key.startsWith("recent.")) {
                continue;
            }
            String index = key.substring("recent.".length());
            String value = (String) all.get(key);
            // The list is padded so sparse indexes fit; for example, a lone recent.2 gives ["",
            // "", value]. A non-numeric suffix makes Integer.parseInt throw, which ends the load.
            while (recents.size() <= Integer.parseInt(index)) {
                recents.add("");
            }
            recents.set(Integer.parseInt(index), value);
        }
    }

    public void save(SharedPreferences.Editor editor) {
        for (Iterator iterator = favorites.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Unflagged favorites have their key removed, so they are absent after the next load.
            if (((Boolean) favorites.get(key)).booleanValue()) {
                editor.putString("favorite." + key, "1");
            }
            else {
                editor.remove("favorite." + key);
            }
        }
        
        int index = 0;
        for (Iterator iterator = recents.iterator(); iterator.hasNext(); index++) {
            String key = (String) iterator.next();
            editor.putString("recent." + index, key);
        }
    }
    
    /**
     * ExtraTextModule records are ignored here, which matches isFavorite always reporting them
     * false.
     */
    public void setFavorite(ModuleRecord fr, boolean val) {
        if (fr instanceof ExtraTextModule) {
            return;
        }
        favorites.put(nameKey(fr), Boolean.valueOf(val));
    }
}
