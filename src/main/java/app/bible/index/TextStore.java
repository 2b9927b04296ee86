/*
 * Serves as the module index returned by getInstance, holding the reference cache and answering
 * bitmap lookups for Bible texts. The first getInstance call builds the single instance, whose
 * constructor reads the cache file into a ReferenceCacheImpl and drops entries whose file changed
 * or vanished. saveBitmap later adds freshly built bitmaps to that in-memory cache. The other
 * methods read verse and cross-reference bitmaps from TopicList data, either across all indexed
 * texts or for one document model.
 */
package app.bible.index;

import app.dict.format.Bitmap;
import app.dict.format.TopicList;
import app.model.DocumentModel;
import app.module.index.CacheEntry;
import app.module.index.Loadable;
import app.module.index.ModuleIndex;
import app.module.index.ModuleIndexer;
import app.module.index.ModuleRecord;
import app.module.index.IndexedModule;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TextStore
  implements ModuleIndex
{
  public static Logger logger = Logger.getLogger(TextStore.class.getName());
  
  /**
   * Set to a ReferenceCacheImpl by the constructor; saveBitmap and TextInfoBuilder cast it to that
   * type.
   */
  public Loadable cache = null;
  
  public static ModuleIndex instance = null;
  
  /**
   * verse is a bit index into each module's textBuffer. Modules without a bitmap are skipped.
   */
  public ModuleRecord[] findTextsWithFlag(int verse)
  {
    ArrayList<ModuleRecord> list = new ArrayList();
    // Reads the text set supplied by ModuleIndexer, not any state held by this object.
    TextInfoList items = ModuleIndexer.getTextSet();
    
    int c = items.count();
    for (int i = 0; i < c; i++)
    {
      IndexedModule ti = (IndexedModule)items.getItem(i);
      Bitmap s = ti.textBuffer;
      if ((s != null) && 
        (s.contains(verse))) {
        list.add(ti);
      }
    }
    ModuleRecord[] out = new ModuleRecord[list.size()];
    return list.toArray(out);
  }
  
  public Bitmap readKimBitmap(DocumentModel model, int index)
  {
    // Same size as the .kim bitmaps built in TextInfoBuilder.
    Bitmap buf = new Bitmap(31168);
    // Empty when the model has no bible file, or the paragraph is outside the text.
    TopicList kim = model.bibleFile;
    // indexStart is inclusive and indexEnd exclusive.
    if (kim != null && index >= model.document.info.header.indexStart && index < model.document.info.header.indexEnd)
    {
      kim.displayTopic(index, buf);
    }
    return buf;
  }
  
  /**
   * Opens the module's own file on every call. Empty if an IOException occurs.
   */
  public Bitmap readXrfBitmap(ModuleRecord module, int index)
  {
    TopicList xrf = null;
    Bitmap xrfBuf = new Bitmap(32000);
    try
    {
      xrf = new TopicList(module.file.getAbsolutePath());
      xrf.open(1);
      

      xrf.displayTopic(index, xrfBuf);
      
      xrf.reset();
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "xrf lookup failed", e);
    }
    return xrfBuf;
  }
  
  /**
   * True when topics index and index + 1 have different offsets. This is the same test used to set
   * bits when the bitmap is regenerated. False for a paragraph outside the text.
   */
  public boolean hasTransition(DocumentModel model, int index)
  {
    TopicList kim = model.bibleFile;
    
    // getOffset(index + 1) is read only for an index below indexEnd.
    return (kim != null) && index >= model.document.info.header.indexStart
      && index < model.document.info.header.indexEnd &&
      (kim.getOffset(index) != 
      kim.getOffset(index + 1));
  }
  
  public TextStore()
  {
    // The cache is created and stored in the field first, so it exists even when the file is
    // missing or reading stops early.
    ReferenceCacheImpl refCache = (ReferenceCacheImpl)(cache = new ReferenceCacheImpl());
    
    refCache.entries.clear();
    // Reading starts only if the file exists; otherwise the cache stays empty and a message is
    // logged.
    if (refCache.cacheFile.exists())
    {
      ReferenceCacheImpl.logger.info("Loading references data from " + refCache.cacheFile.getAbsolutePath());
      long m1 = System.currentTimeMillis();
      try
      {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(refCache.cacheFile), 8192));
        try
        {
          // header: magic, version, format marker, entry count
          short magic = in.readShort();
          short major = in.readShort();
          int minor = in.readInt();
          int count = in.readInt();
          // A mismatch in any header field ends the constructor with no entries; the finally block
          // still closes the stream, and loadStatus keeps its earlier value.
          if ((magic != 17407) || (major != 0) || (minor != 250539759)) {
            return;
          }
          refCache.dirty = false;
          for (int i = 0; i < count; i++)
          {
            CacheEntry entry = new CacheEntry();
            entry.file = new File(in.readUTF());
            // The recorded stamp is the file's state now, not the stored one, so getCachedBytes
            // rejects only changes made after this load; the stored stamp is compared below.
            entry.lastModified = entry.file.lastModified();
            entry.length = entry.file.length();
            
            long diskModified = in.readLong();
            long diskLength = in.readLong();
            

            int diskData = in.readInt();
            // A data length above 4000000 bytes, or a wrong closing marker after the data, stops
            // loading at once; entries read before it stay in the map.
            if (diskData > 4000000) {
              return;
            }
            byte[] data = new byte[diskData];
            in.readFully(data);
            int diskClose = in.readInt();
            if (diskClose != 251592446) {
              return;
            }
            entry.data = data;
            boolean mod = diskModified == entry.file.lastModified();
            mod = (mod) && (diskLength == entry.file.length());
            // With checkFileChanges set, an entry is dropped when its file is gone or its stored
            // modification time or length differs from the file now; with the flag off, each entry
            // read is kept.
            if ((ReferenceCacheImpl.checkFileChanges) && (
              (!entry.file.exists()) || (!mod)))
            {
              // Only changed files are logged; vanished ones are dropped without a message.
              if (entry.file.exists())
              {
                ReferenceCacheImpl.logger.info("File " + entry.file.getAbsolutePath() + " was changed on file system");
              }
            }
            else
            {
              refCache.entries.put(entry.file.getAbsolutePath(), entry);
            }
          }
        }
        finally
        {
          try
          {
            in.close();
          }
          catch (Exception e)
          {
            ReferenceCacheImpl.logger.log(Level.WARNING, "close failed", e);
          }
        }
        // Reached only when the whole file was read; it records the path, the load time in ms and
        // the entry count.
        ReferenceCacheImpl.loadStatus = refCache.cacheFile + ", " + (System.currentTimeMillis() - m1) + " ms (" + refCache.entries.size() + " entries)";
      }
      catch (RuntimeException e)
      {
        // Unchecked exceptions are recorded and rethrown, so getInstance fails; checked ones such
        // as IOException are only logged, and the store is built with whatever entries were read.
        ReferenceCacheImpl.loadStatus = ("" + refCache.cacheFile + " load failed: " + e);
        throw e;
      }
      catch (Exception e)
      {
        ReferenceCacheImpl.loadStatus = ("" + refCache.cacheFile + " load failed: " + e);
        ReferenceCacheImpl.logger.log(Level.SEVERE, "rman load failed", e);
      }
    }
    else
    {
      ReferenceCacheImpl.logger.info("References file not found: " + refCache.cacheFile.getAbsolutePath());
    }
  }
  
  /**
   * Only updates the in-memory entries map and sets dirty; the entry holds the bitmap's bits array
   * with the file's current time and length, so getCachedBytes accepts it until the file changes.
   */
  public void saveBitmap(File f, Bitmap data)
  {
    byte[] bytes = data.bits;
    ReferenceCacheImpl refCache = (ReferenceCacheImpl)cache;
    ReferenceCacheImpl.logger.fine("RMAN STORAGE: Save " + f + " len=" + (bytes == null ? -1 : bytes.length));
    refCache.dirty = true;
    CacheEntry entry = new CacheEntry();
    entry.file = f;
    entry.lastModified = f.lastModified();
    entry.length = f.length();
    entry.data = bytes;
    if (f.exists()) {
      refCache.entries.put(f.getAbsolutePath(), entry);
    } else {
      ReferenceCacheImpl.logger.fine("Not saving " + f.getAbsolutePath() + ", don't exist");
    }
  }
  
  /**
   * Creates the store on the first call, which reads the cache file; later calls return that same
   * object.
   */
  public static ModuleIndex getInstance()
  {
    if (instance == null) {
      instance = new TextStore();
    }
    return instance;
  }
}
