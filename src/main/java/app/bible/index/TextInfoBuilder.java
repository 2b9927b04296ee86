/*
 * Builds an IndexedModule describing a Bible module from its file header, and links the sibling
 * files that share its base name. buildTextInfo opens the file, reads the header through
 * DictionaryLoader and hands it to fillTextInfo. resolveReferences is a separate step that looks
 * up the .inf file and, for .KXM modules, the .kom, .kim, .khm and .kmm companions. The .kim
 * companion yields a bitmap, taken from the shared TextStore cache while still valid and otherwise
 * rebuilt from the topic offsets and saved back into that cache.
 */
package app.bible.index;

import app.dict.format.Bitmap;
import app.dict.format.DictionaryHeader;
import app.dict.format.DictionaryInfo;
import app.dict.format.DictionaryLoader;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleIndex;
import app.module.index.ModuleKind;
import app.module.index.ModuleRecord;
import app.text.io.BinaryReader;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TextInfoBuilder
{
  public static Logger logger = Logger.getLogger(TextInfoBuilder.class.getName());
  
  /**
   * Returns null, after logging, when opening the file or reading the header throws anything.
   */
  public static ModuleRecord buildTextInfo(File f)
  {
    DictionaryLoader reader = new DictionaryLoader(f);
    try
    {
      logger.info("Building textinfo for " + f.getAbsolutePath());
      
      (reader.stream = new BinaryReader()).open(f.getAbsolutePath());
      reader.readHeader();
      
      IndexedModule info = new IndexedModule();
      
      fillTextInfo(info, reader, f);
      return info;
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "exception", e);
    }
    finally
    {
      // Only the header is needed, so the source is closed on success and failure alike.
      reader.reset();
    }
    return null;
  }
  
  public static boolean fillTextInfo(IndexedModule info, DictionaryLoader loader, File file)
  {
    DictionaryHeader header = loader.info.header;
    
    // versionNumber takes the header's indexEnd value.
    info.versionNumber = header.indexEnd;
    
    info.file = file;
    info.size = ((int)file.length());
    
    DictionaryInfo buf = loader.info;
    
    info.title = buf.title;
    
    info.kind = ModuleKind.BIBLE;
    info.label = buf.headerText;
    info.modified = file.lastModified();
    
    String classes = buf.bookClass;
    
    String[] parts;
    // A null or blank bookClass gives no aliases; otherwise it is split on '%' and each part
    // trimmed, so " NT % AT" gives ["NT", "AT"].
    if ((classes == null) || (classes.trim().length() == 0))
    {
      parts = new String[0];
    }
    else
    {
      parts = classes.split("%");
      for (int i = 0; i < parts.length; i++) {
        parts[i] = parts[i].trim();
      }
    }
    info.aliases = parts;
    
    String tag = buf.usageFlag;
    
    info.shortName = tag;
    
    // Guarantees at least one alias, which TextInfoComparator relies on when it reads aliases[0].
    if (parts.length == 0) {
      info.aliases = new String[] { "<Ukjent>" };
    }
    if ((tag != null) && 
      (tag.contains("BLIND")) && 
      (logger.isLoggable(Level.FINE))) {
      logger.fine("Text uses BLIND mode: " + info.file.getName());
    }
    // Always returns true; any exception goes to the caller, which in buildTextInfo is caught and
    // logged.
    return true;
  }
  
  /**
   * Companion names replace everything after the last dot of the absolute path; the lower-case
   * extension is tried first, then the upper-case one, so on a case-sensitive file system a
   * mixed-case name such as .Kim is not found.
   */
  public static void resolveReferences(IndexedModule info)
  {
    ModuleIndex m = TextStore.getInstance();
    
    File f = info.file;
    
    String base = f.getAbsolutePath();
    File inf = new File(base.substring(0, base.lastIndexOf('.')) + ".inf");
    if (!inf.exists()) {
      inf = new File(base.substring(0, base.lastIndexOf('.')) + ".INF");
    }
    if (inf.exists()) {
      info.backupFile = inf;
    }
    // Only modules whose name ends in .KXM, in any case, get the companion files and the bitmap.
    if (f.getName().toUpperCase().endsWith(".KXM"))
    {
      logger.fine("Resolving references for " + f.getName());
      

      File kim = new File(base.substring(0, base.lastIndexOf('.')) + ".kom");
      if (!kim.exists()) {
        kim = new File(base.substring(0, base.lastIndexOf('.')) + ".KOM");
      }
      if (kim.exists()) {
        info.indexFile = kim;
      }
      kim = new File(base.substring(0, base.lastIndexOf('.')) + ".kim");
      if (!kim.exists()) {
        kim = new File(base.substring(0, base.lastIndexOf('.')) + ".KIM");
      }
      if (kim.exists())
      {
        info.dataFile = kim;
        
        // Null when the cache has no entry for the .kim file or the file changed since the entry
        // was recorded; the cast requires the index instance to be a TextStore.
        byte[] cached = ((ReferenceCacheImpl)((TextStore)m).cache).getCachedBytes(kim);
        
        Bitmap bitmap = null;
        if (cached != null)
        {
          bitmap = new Bitmap(cached, cached.length, 31168, false, 0, 0, 31168, 0, 0);
        }
        else
        {
          bitmap = null;
        }
        if (bitmap == null)
        {
          logger.fine(" * Regenerate KIM");
          bitmap = new Bitmap(31168);
          TopicList l = null;
          try
          {
            // For offsets 0, 0, 5, 5, 9 and wordCount 4, only bits 1 and 3 end up set; saveBitmap
            // runs only when the whole loop finishes without an IOException.
            l = new TopicList(kim.getAbsolutePath());
            l.open(5);
            // mark every topic whose offset differs from the next one
            for (int i = 0; i < l.header.wordCount; i++)
            {
              // On the last pass i + 1 equals wordCount, so the offset table must hold wordCount + 1
              // entries.
              int l1 = l.getOffset(i);
              int l2 = l.getOffset(i + 1);
              if (l1 != l2)
              {
                bitmap.set(i, true);
              }
            }

            ((TextStore)m).saveBitmap(kim, bitmap);
          }
          catch (IOException e)
          {
            // The bitmap, filled as far as the loop got, is still assigned to textBuffer but is
            // not saved to the cache.
            logger.log(Level.INFO, "exc", e);
          }
          finally
          {
            // l stays null if the TopicList constructor threw, so there is nothing to reset.
            if (l != null) {
              try
              {
                l.reset();
              }
              catch (Exception e)
              {
                logger.log(Level.INFO, "close failed", e);
              }
            }
          }
        }
        else
        {
          logger.fine(" * Reused cached KIM");
        }
        info.textBuffer = bitmap;
      }
      File khm = new File(base.substring(0, base.lastIndexOf('.')) + ".khm");
      if (!khm.exists()) {
        khm = new File(base.substring(0, base.lastIndexOf('.')) + ".KHM");
      }
      if (khm.exists()) {
        info.tempFile = khm;
      }
      khm = new File(base.substring(0, base.lastIndexOf('.')) + ".kmm");
      if (!khm.exists()) {
        khm = new File(base.substring(0, base.lastIndexOf('.')) + ".KMM");
      }
      if (khm.exists()) {
        info.auxFile = khm;
      }
    }
  }
}
