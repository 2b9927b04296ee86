/*
 * Holds one mutable map named modules; BibleConfig keeps a shared instance of it.
 */
package app.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ModuleRegistry {
	private static Logger logger = Logger.getLogger(ModuleRegistry.class.getName());
	public Map modules = new HashMap();
}
