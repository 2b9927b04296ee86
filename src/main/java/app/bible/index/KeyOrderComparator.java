/*
 * Orders IndexedModule objects by the String that nameMap holds for each one's languageName,
 * compared lexically; each languageName compared must have such a String in the map.
 */
package app.bible.index;

import app.module.index.IndexedModule;

import java.util.Comparator;
import java.util.HashMap;

public class KeyOrderComparator
  implements Comparator
{
  public final HashMap nameMap;
  
  public int compare(Object o1, Object o2)
  {
    IndexedModule i1 = (IndexedModule)o1;
    IndexedModule i2 = (IndexedModule)o2;
    
    String n1 = (String)nameMap.get(i1.languageName);
    
    String n2 = (String)nameMap.get(i2.languageName);
    
    return n1.compareTo(n2);
  }
  
  public KeyOrderComparator(TextInfoCollection ts, HashMap nameMap)
  {
    this.nameMap = nameMap;
  }
}
