/*
 * Holds module records in an untyped list in insertion order and finds them by index, by a
 * file-name prefix, or by upper-case file name; each lookup returns the first match or null.
 */
package app.bible.index;

import app.module.index.ModuleRecord;

import java.util.ArrayList;
import java.util.logging.Logger;

public abstract class TextInfoList
{
  public ArrayList items = new ArrayList();
  
  public static Logger logger = Logger.getLogger(TextInfoList.class.getName());
  
  public final int count()
  {
    return items.size();
  }
  
  public final ModuleRecord getItem(int index)
  {
    return (ModuleRecord)items.get(index);
  }
  
  /**
   * Matches a file name that starts with filePart plus a dot, ignoring case, so "kjv" finds
   * "KJV.kxm" but not "kjv2.kxm"; a null or dotted argument is only logged before the search runs.
   */
  public ModuleRecord findByFilenamePart(String filePart)
  {
    if ((filePart == null) || (filePart.contains(".")))
    {
      logger.warning("**WARN** findByFilenamePart called with invalid filename! (" + filePart + ")");
    }
    
    int size = count();
    for (int i = 0; i < size; i++)
    {
      ModuleRecord info = getItem(i);
      if (info.file.getName().toLowerCase().startsWith(filePart.toLowerCase() + "."))
      {
        return info;
      }
    }
    return null;
  }
  
  /**
   * name must equal getUpperFileName exactly, case included.
   */
  public ModuleRecord findByName(String name)
  {
    for (int i = 0; i < items.size(); i++)
    {
      ModuleRecord t = getItem(i);
      if (t.getUpperFileName().equals(name))
      {
        return t;
      }
    }
    return null;
  }
}
