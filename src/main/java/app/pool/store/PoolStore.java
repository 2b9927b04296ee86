/*
 * Stores pooled objects by key and maps each object back to its key.
 */
package app.pool.store;

import common.util.types.naming.TypeNames;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PoolStore {

    @SuppressWarnings("unused")
    private static Logger logger = Logger.getLogger(PoolStore.class.getName());

    /** Map key(name of Dict + type) to value(a reader or topiclist). */
    public Map entries = new HashMap();
    /** map value (object) to key */
    public Map keysByObject = new HashMap();


    /**
     * Example: name "kjv" with type 3 gives "kjv@" followed by TypeNames.nameOf(3).
     */
    public final String keyFor(int poolType, String poolName) {
        return poolName
                + "@" + TypeNames.nameOf(poolType);
    }

    /**
     * A null object is stored only in entries, so containsKey can tell a recorded miss from a key
     * that was never loaded.
     */
    public void put(int poolType, String poolName, Object obj) {
        String key = keyFor(poolType, poolName);

        entries.put(key, obj);
        if (obj != null) {
            keysByObject.put(obj, key);
        }
    }
}
