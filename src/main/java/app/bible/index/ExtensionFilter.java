/*
 * Accepts file names ending with the owning finder's extension, lowercasing the name but not the
 * extension; with extension ".kxm", "NT.KXM" is accepted.
 */
package app.bible.index;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter
  implements FilenameFilter
{
  public boolean accept(File dir, String file)
  {
    return file.toLowerCase().endsWith(owner.extension);
  }
  
  public final ExtensionFileFinder owner;
  
  public ExtensionFilter(ExtensionFileFinder finder)
  {
    owner = finder;
  }
}
