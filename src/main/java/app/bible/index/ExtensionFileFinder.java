/*
 * Collects the files whose names end with the configured extension across a set of directories.
 * Files are keyed by upper-cased name, so the same name in two directories yields one ModuleFile.
 * An ExtensionFilter reading this finder's extension field picks the files, and on a name clash
 * the copy with the later modification time is kept. The result comes from a HashMap, so its order
 * is not tied to the directory order.
 */
package app.bible.index;

import app.module.index.ModuleFile;
import app.module.index.ModuleScanner;
import support.lang.text.builder.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtensionFileFinder
  implements ModuleScanner
{
  /**
   * Read by ExtensionFilter on each accept call; it must be lower case to match, since the filter
   * lowercases only the file name.
   */
  public String extension;
  public static Logger logger = Logger.getLogger(ExtensionFileFinder.class.getName());
  
  public ModuleFile[] scan(File[] directories, Object configuration)
  {
    HashMap<String, ModuleFile> map = new HashMap<String, ModuleFile>();
    ExtensionFilter filter = new ExtensionFilter(this);
    for (File dir : directories)
    {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Searching for " + extension + " files in: '" + dir.getAbsolutePath() + "'");
      }
      // listFiles returns null when the path can't be listed, which leads to the warning branch
      // rather than an exception.
      File[] list = dir.listFiles(filter);
      if (list != null)
      {
        for (File file : list)
        {
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("Found: '" + file.getAbsolutePath() + "'");
          }
          if (!map.containsKey(file.getName().toUpperCase()))
          {
            map.put(file.getName().toUpperCase(), new ModuleFile(file));
          }
          else
          {
            StringBuilder buf;
            File dropped;
            // same file name in several directories: keep the newest one
            if (map.get(file.getName().toUpperCase()).file.lastModified() < file.lastModified())
            {
              File older = map.get(file.getName().toUpperCase()).file;
              map.put(file.getName().toUpperCase(), new ModuleFile(file));
              
              buf = StringUtils.builder("Using ");
              buf.append(file.getAbsolutePath());
              buf.append(" instead of ");
              
              dropped = older;
            }
            else
            {
              // Also reached on equal timestamps, so the copy found first, in an earlier
              // directory, stays.
              buf = StringUtils.builder("Using ");
              buf.append(map.get(file.getName().toUpperCase()).file.getAbsolutePath());
              buf.append(" instead of ");
              dropped = file;
            }
            buf.append(dropped.getAbsolutePath());
            buf.append(" (newer)");
            logger.info(buf.toString());
          }
        }
      }
      else
      {
        logger.warning(StringUtils.builder("Could not index ").append(dir.getAbsolutePath()).append(" because it's not a file").toString());
      }
    }
    ModuleFile[] out = new ModuleFile[map.size()];
    return map.values().toArray(out);
  }
  
  public ExtensionFileFinder(String ext)
  {
    extension = ext;
  }
}
