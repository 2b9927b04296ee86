/*
 * Finds Bible module files by matching a fixed list of allowed names against the contents of the
 * given directories. Each directory is listed once up front, then each allowed entry is looked up
 * in directory order, and a hit becomes a ModuleFile carrying the entry's second comma-separated
 * field. The static allowedNames list must be filled before any instance is built, and the result
 * follows the order of that list, with at most one file per entry.
 */
package app.bible.index;

import app.module.index.ModuleFile;
import app.module.index.ModuleScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BibleFileFinder
  implements ModuleScanner
{
  public static Logger logger = Logger.getLogger(BibleFileFinder.class.getName());
  
  /**
   * Shared by all instances; it stays null until filled elsewhere, which the constructor checks.
   */
  public static List allowedNames = null;
  
  public BibleFileFinder()
  {
    if (allowedNames == null) {
      throw new IllegalStateException("readAllowedFiles not called");
    }
  }
  
  public ModuleFile[] scan(File[] dirs, Object config)
  {
    HashMap<File, List<String>> files = new HashMap<File, List<String>>();
    for (File dir : dirs)
    {
      // list returns null for an unreadable or non-directory path; such a directory is logged and
      // left out of the map, so lookups there find nothing.
      String[] names = dir.list();
      if (names != null) {
        files.put(dir, Arrays.asList(names));
      } else {
        logger.info("Could not list directory " + dir);
      }
    }
    ArrayList<ModuleFile> l = new ArrayList();
    // each allowed entry is "fileName,extra"; the first directory holding the file wins
    for (String s : new ArrayList<String>(allowedNames))
    {
      for (File dir : dirs)
      {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Searching for Bible files in: '" + dir.getAbsolutePath() + "'");
        }
        String[] options = s.split(",");
        List<String> array = files.get(dir);
        String found = null;
        if (array != null) {
          for (String entry : array) {
            // The match ignores case, so an entry "kjv.kxm" matches "KJV.KXM"; names starting with
            // a dot are never matched.
            if ((!entry.startsWith(".")) && (entry.equalsIgnoreCase(options[0])))
            {
              found = entry;
              break;
            }
          }
        }
        if (found == null)
        {
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("Not found: '" + options[0] + "' in " + dir);
          }
        }
        else
        {
          File file = new File(dir, found);
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("Found: '" + file.getAbsolutePath() + "'");
          }
          l.add(new ModuleFile(file, options[1]));
          break;
        }
      }
    }
    return l.toArray(new ModuleFile[l.size()]);
  }
}
