/*
 * Keeps cached byte data for files in memory, keyed by absolute path, and hands it out only while
 * the file still matches the modification time and length recorded with it. TextStore fills the
 * entries map when it loads the cache file and adds to it through saveBitmap.
 */
package app.bible.index;

import app.module.index.CacheEntry;
import app.module.index.Loadable;
import app.scan.AppContext;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class ReferenceCacheImpl
  implements Loadable
{
  public File cacheFile = null;
  public static Logger logger = Logger.getLogger(ReferenceCacheImpl.class.getName());
  public boolean dirty = false;
  public static String loadStatus = "";
  public static String lastError = "";
  
  public static boolean checkFileChanges = true;
  public HashMap entries;
  
  /**
   * Returns null when no entry exists or when the file now differs in timestamp or length from
   * what was recorded; the argument is used only for the lookup, and the check runs on entry.file.
   */
  public byte[] getCachedBytes(File file)
  {
    CacheEntry entry = (CacheEntry)entries.get(file.getAbsolutePath());
    if (entry == null)
    {
      logger.fine("Retrieval of " + file.getAbsolutePath() + " failed, not found");
      return null;
    }
    boolean mod = entry.file.lastModified() == entry.lastModified;
    mod = (mod) && (entry.file.length() == entry.length);
    if (!mod)
    {
      logger.fine("Retrieval of " + file.getAbsolutePath() + " failed, changed");
      return null;
    }
    return entry.data;
  }
  
  public ReferenceCacheImpl()
  {
    // The cache file is only located here, not read, and the entries map starts empty.
    File cacheFile = new File(AppContext.getContext().getCacheDir(), "dbj_cache.bin");
    
    dirty = false;
    entries = new HashMap();
    
    this.cacheFile = cacheFile;
  }
}
