/*
 * Orders IndexedModule objects by their first alias, then by title, both compared lexically and
 * case-sensitively; aliases must hold at least one element, as fillTextInfo ensures.
 */
package app.bible.index;

import app.module.index.IndexedModule;

import java.util.Comparator;

public class TextInfoComparator
  implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    IndexedModule i1 = (IndexedModule)o1;
    
    IndexedModule i2 = (IndexedModule)o2;
    int r = i1.aliases[0].compareTo(i2.aliases[0]);
    if (r == 0) {
      r = i1.title.compareTo(i2.title);
    }
    return r;
  }
  
  public TextInfoComparator(CachedTextList list) {}
}
