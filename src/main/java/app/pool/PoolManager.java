package app.pool;

import app.dict.format.DictionaryLoader;
import app.dict.format.SearchStep;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleRecord;
import app.pool.store.PoolLog;
import app.pool.store.PoolStore;

import common.util.types.naming.TypeNames;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles pools of urls and readers.
 * Maintain a map where you use url/type as keys,
 * and a reader might be stored as ojbects there,
 * recently used Topiclist are found there too.
 * Pool types: 1 reader, 2 kmm, 3 khm, 5 xin topic list.
 */
public final class PoolManager {

    public static Logger logger = Logger.getLogger(PoolManager.class.getName());

    /**
     * One store shared by every caller of the static methods; an entry stays until release brings
     * its count to zero.
     */
    public static PoolStore store = new PoolStore();

    /**
     * Log opening and count the new reference.
     * @param type type of object
     * @param url to object
     * @param obj the object see if we succeeded.
     */
    public static void logGet(int type, String url, Object obj) {
        // A null object means the open failed: no count is kept and only the failure is logged. A
        // non-null object must be a SearchStep or the cast throws.
        if (obj != null) {
            ((SearchStep) obj).refCount++;
            logger.info("Pool: Get "
                    + url + "@" + TypeNames.nameOf(type)
                    + " refcount="
                    + ((SearchStep)obj).refCount);
        } else {
            logger.info("Pool: Get "
                    + url + "@" + TypeNames.nameOf(type)
                    + " failed");
        }
    }

    /**
     * Get file name of a file, without the extension.
     * @param mod module record
     * @return the file name without its extension
     */
    public static String stripExtension(ModuleRecord mod) {
        String stripped = mod.file.getName();

        // Only the last dot is cut, so "bible.v2.dat" gives "bible.v2" and a name without a dot is
        // returned unchanged. This base name, not the full path, forms the pool key.
        return (stripped != null && stripped.lastIndexOf('.') != -1)
                ? stripped.substring(0,stripped.lastIndexOf('.')) : stripped;
    }

    /**
     * Loads a reader object (if not in cache) and returns it.
     * The reader object is cached
     * @param mod record
     * @return the pooled reader
     */
    public static DictionaryLoader openReader(final ModuleRecord mod) {
        String urlS = stripExtension(mod);
        Object obj = store.entries.get(store.keyFor(1, urlS));
        // containsKey tells "never opened" apart from "stored as null", so a cached null is
        // returned without another attempt.
        if (obj == null && !store.entries.containsKey(store.keyFor(1, urlS))) {
            DictionaryLoader dictLoader = null;
            boolean loaded = false;
            try {
                dictLoader = new DictionaryLoader(mod.file);
                dictLoader.load();
                loaded = true;
            } catch (IOException e) {
                // Nothing is pooled on failure, so the next call tries the load again.
                throw new FileOpenException(mod.file);
            } finally {
                // only a reader that failed to load is closed
                if (!loaded && dictLoader != null) {
                    try {
                        dictLoader.reset();
                    } catch (Exception ex) {
                        PoolLog.logger.log(Level.WARNING,"close failed", ex);
                    }
                }
            }
            // Stored only after load succeeded. The logGet call below takes the first reference,
            // so a new reader starts at refcount 1.
            PoolManager.store.put(1, urlS, dictLoader);
            obj = dictLoader;
        }
        logGet(1, urlS, obj);

        return (DictionaryLoader)obj;
    }

   /**
    * Load a Topiclist KHM. The resource is helt open!
    * @return an opened TopicList if we could find it or null.
    */
    public static TopicList openKhm(ModuleRecord mod) {

        IndexedModule idxModule = (IndexedModule)mod;
        String urlS = stripExtension(idxModule);
        Object obj = store.entries.get(store.keyFor(3, urlS));

        // A missing file is stored as a null entry and later calls return null without checking
        // the disk. release cannot remove that entry, since it looks entries up by object.
        if (obj == null && !store.entries.containsKey(store.keyFor(3, urlS))) {
            TopicList tlKhm = null;
            boolean opened = false;
            try {

                File file = idxModule.tempFile;
                if (file == null || !file.exists()) {
                    PoolLog.logger.info("khm file not found for " + mod.file.getName());

                } else {
                    tlKhm = new TopicList(file.getAbsolutePath());
                    tlKhm.open(3);
                    obj = tlKhm;
                    opened = true;
                }

            } catch (IOException e) {
                throw new FileOpenException(idxModule.file);
            } finally {
                if (!opened && tlKhm != null) {
                    try {
                        tlKhm.reset();
                    } catch (Exception ex) {
                        PoolLog.logger.log(Level.WARNING,"close failed", ex);
                    }
                }
            }
            // obj is still null here when the file was missing.
            store.put(3, urlS, obj);
        }
        logGet(3, urlS, obj);

        return (TopicList)obj;
    }

   /**
    * Load a Topiclist KMM. The resource is helt open!
    * @param mod a ModuleRecord
    * @return an opened TopicList if we could find it or null.
    *
    */
    public static TopicList openKmm(ModuleRecord mod) {
        IndexedModule idxModule = (IndexedModule)mod;
        String urlS = stripExtension(idxModule);
        Object obj = store.entries.get(store.keyFor(2, urlS));

        if (obj == null && !store.entries.containsKey(store.keyFor(2, urlS))) {
            TopicList tlKmm = null;
            boolean opened = false;
            try {

                File file = idxModule.auxFile;
                if (file == null || !file.exists()) {
                    PoolLog.logger.info("kmm file not found for " + mod.file.getName());
                } else {
                    tlKmm = new TopicList(file.getAbsolutePath());
                    tlKmm.open(2);
                    obj = tlKmm;
                    opened = true;
                }

            } catch (IOException e) {
                throw new FileOpenException(idxModule.file);
            } finally {
                if (!opened && tlKmm != null) {
                    try {
                        tlKmm.reset();
                    } catch (Exception ex) {
                        PoolLog.logger.log(Level.WARNING,"close failed", ex);
                    }
                }
            }
            store.put(2, urlS, obj);
        }
        logGet(2, urlS, obj);

        return (TopicList)obj;
    }

    /**
     * Opens the xin list from dataFile under pool type 5, with the same caching and null rules as
     * openKhm.
     */
    public static TopicList openXin(ModuleRecord mod) {
        IndexedModule idxModule = (IndexedModule)mod;
        String urlS = stripExtension(idxModule);
        Object obj = store.entries.get(store.keyFor(5, urlS));

        if (obj == null && !store.entries.containsKey(store.keyFor(5, urlS))) {
            TopicList tlXin = null;
            boolean opened = false;
            try {

                File file = idxModule.dataFile;
                if (file == null || !file.exists()) {
                    PoolLog.logger.info("xin file not found for " + (file!=null ? file.getName() : "(null)"));
                } else {
                    tlXin = new TopicList(file.getAbsolutePath());
                    tlXin.open(1);
                    obj = tlXin;
                    opened = true;
                }

            } catch (IOException e) {
                throw new FileOpenException(idxModule.file);
            } finally {
                if (!opened && tlXin != null) {
                    try {
                        tlXin.reset();
                    } catch (Exception ex) {
                        PoolLog.logger.log(Level.WARNING,"close failed", ex);
                    }
                }
            }
            store.put(5, urlS, obj);
        }
        logGet(5, urlS, obj);

        return (TopicList)obj;
    }


    /**
     * Release "use" this will decrement reference counter,
     * and close the Object if that reaches zero.
     * @param obj the pooled object
     * @throws NullPointerException
     */
    public static void release(final SearchStep obj) {
        // Decrement first: a count of 1 reaches 0 and closes. A release without a matching open
        // gives -1 and throws, leaving the count at -1.
        int refs = --obj.refCount;
        if (refs < 0) {
            throw new IllegalStateException(
             "references < 0 for " + obj);
        }
        if (refs > 0) {
            return;
        }

        // The reverse map finds the key without knowing the pool type or name.
        String ref = (String) store.keysByObject.get(obj);

        if (ref != null) {
            store.entries.remove(ref);
            store.keysByObject.remove(obj);
        } else {
            // Neither map is changed when the object was never registered.
            throw new IllegalStateException("obj not found");
        }

        logger.info("Pool: Closing by refcount: "
                + ref);

        // Reset runs after removal from both maps, so a later open builds a new object instead of
        // returning this closed one.
        obj.reset();

    }


}
