package app.bible.index;

import app.module.index.ModuleRecord;

public class TextInfoCollection
  extends TextInfoList
{
  /**
   * Reads index 0, so the collection must not be empty.
   */
  public ModuleRecord first()
  {
    return getItem(0);
  }
  
  /**
   * The Bible to use when none is chosen: the first, or null when there is none.
   */
  public ModuleRecord findDefault()
  {
    return count() == 0 ? null : first();
  }
}
