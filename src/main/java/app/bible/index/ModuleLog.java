/*
 * Holds a single shared logger named after this class.
 */
package app.bible.index;

import java.util.logging.Logger;

public final class ModuleLog
{
  public static Logger logger = Logger.getLogger(ModuleLog.class.getName());
}
