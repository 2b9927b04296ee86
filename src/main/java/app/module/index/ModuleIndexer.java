/*
 * Finds Bible, text and cross-reference modules in the search folders, reusing each cached record
 * whose file size and timestamp are unchanged and rebuilding the rest, and skipping files that
 * fail to build. buildIndex runs the three passes in order, reports phases 0 to 3, fills the
 * static bibleSet, textSet and xrefSet fields and then flushes the module cache. The text pass
 * also saves the shared reference cache when it has unsaved entries. The getters throw until
 * buildIndex has assigned their field.
 */
package app.module.index;

import app.bible.index.CachedTextList;
import app.bible.index.IndexedTextList;
import app.bible.index.KeyOrderComparator;
import app.bible.index.ModuleLog;
import app.bible.index.ReferenceCacheImpl;
import app.bible.index.TextInfoBuilder;
import app.bible.index.TextInfoCollection;
import app.bible.index.TextInfoComparator;
import app.bible.index.TextStore;
import app.dict.format.Bitmap;
import app.dict.format.TopicList;
import app.scan.AppContext;
import app.storage.BibleFolderFinder;
import app.storage.ModuleBufferCache;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class ModuleIndexer {
	public static TextInfoCollection bibleSet;
	public static CachedTextList textSet;
	public static IndexedTextList xrefSet;
	
	public static Logger log = Logger.getLogger(ModuleIndexer.class.getName());
	
	/**
	 * Reports a change when the length or the last-modified time differs from the record: a
	 * recorded size of 1000 against a 1200-byte file logs diff=200 and returns true before the
	 * time is checked. A missing file reads as length 0.
	 */
	public static boolean hasChanged(ModuleRecord prev, File file) {
		if (file.length() != prev.size) {
			log.info("File " + file.getName() + " size changed; diff=" + (file.length() - prev.size));
			return true;
		}
		if (file.lastModified() != prev.modified) {
			log.info("File " + file.getName() + " date changed; diff=" + (file.lastModified() - prev.modified));
			return true;
		}
		return false;
	}

	public static void buildIndex(ProgressListener progress) {
		progress.report(0, 0);
		
		ModuleBufferCache cache = ModuleBufferCache.getInstance();

		progress.report(1, 0);
		bibleSet = buildBibleSet(null, cache, progress);

		progress.report(2, 0);
		textSet = buildTextSet(null, cache, progress);

		progress.report(3, 0);
		ArrayList xrefList = new ArrayList();
		ModuleFile[] moduleFiles = ModuleKind.XREF.scanner.scan(
				BibleFolderFinder.getSearchPaths(),
				ModuleKind.XREF.extra
		);
		int current = 0;
		// Percent is computed before current is incremented, so four files report 0, 25, 50 and
		// 75, and the 100 comes after the loop. An empty scan never enters the loop, so nothing is
		// divided by a zero length; skipped files don't advance current.
		for (ModuleFile entry : moduleFiles) {
			XrefModule previous = (XrefModule) cache.get(entry.file);
			// A missing or changed record is rebuilt from the file: the first header line becomes
			// the title, the second the label.
			if (previous == null || hasChanged(previous, entry.file)) {
				File file = entry.file;
				TopicList tl = null;
				try {
					ModuleLog.logger.info("Building textinfo for " + file.getAbsolutePath());

					{
						tl = new TopicList(file.getAbsolutePath());
						tl.open(1);
					}
					XrefModule xi = new XrefModule();
					previous = xi;

					xi.file = file;
					xi.size = file.length();
					xi.title = tl.readHeaderLine();
					xi.kind = ModuleKind.XREF;
					xi.label = tl.readHeaderLine();
					xi.modified = file.lastModified();
				} catch (Exception e) {
					ModuleLog.logger.log(Level.SEVERE, "exception", e);
					previous = null;
				} finally {
					if (tl != null) {
						tl.reset();
					}
				}
				if (previous == null) {
					// ignore bad module
					continue;
				}
				cache.put(entry.file, previous);
			}
			
			Loadable rman = ((TextStore) TextStore.getInstance()).cache;
			byte[] imgData = ((ReferenceCacheImpl)rman).getCachedBytes(previous.file);
			if (imgData != null) {
				// the decoded image is not kept
				new Bitmap(
						imgData, imgData.length,
						31168, false,
						0, 0,
						31168, 0,
						0
				);
			}
			String name = previous.file.getAbsolutePath();
			// Swaps the extension after the last dot for .inf, falling back to upper-case .INF
			// when that file is absent.
			File inf = new File(name.substring(0, name.lastIndexOf('.')) + ".inf");
			if (inf.exists() == false) {
				inf = new File(name.substring(0, name.lastIndexOf('.')) + ".INF");
			}
			inf.exists();
			previous.file = entry.file;
			previous.kind = ModuleKind.XREF;
			if (log.isLoggable(Level.FINE)) {
				log.finer("Found " + entry.file.getAbsolutePath());
			}
			xrefList.add(previous);
			progress.report(3, current * 100 / moduleFiles.length);
			current++;
		}
		xrefSet = new IndexedTextList();
		xrefSet.items = xrefList;
		progress.report(3, 100);
		cache.flush();
	}
	
	/**
	 * The resource string holds code;name pairs: "en;English;de;German" maps en to English and de
	 * to German. An odd item count makes cooked[i + 1] go out of bounds, and a repeated code keeps
	 * its last name.
	 */
	public static TextInfoCollection buildBibleSet(ArrayList ti_cache, ModuleBufferCache cache, ProgressListener progress) {
		ArrayList iml = new ArrayList();
		String rawKeys = AppContext.context.getResources().getString(R.string.res_bcv_biblegroups).toString();
		String[] cooked = rawKeys.split(";");
		HashMap bible_sets = new HashMap();
		for (int i=0 ; i<cooked.length ; i+=2) {
			String langCode = cooked[i];
			String langName = cooked[i + 1];
			bible_sets.put(langCode, langName);
		}
		ModuleFile[] moduleFiles = ModuleKind.BIBLE.scanner.scan(
				BibleFolderFinder.getSearchPaths(),
				ModuleKind.BIBLE.extra
		);
		int current = 0;
		for (ModuleFile entry : moduleFiles) {
			IndexedModule previous = (IndexedModule) cache.get(entry.file);
			IndexedModule ti;
			if (previous == null || hasChanged(previous, entry.file)) {
				ti = (IndexedModule) TextInfoBuilder.buildTextInfo(entry.file);
				if (ti == null) {
					// ignore bad module
					continue;
				}
				cache.put(entry.file, ti);
			} else {
				ti = previous;
			}
			// Runs for reused records too; languageName is transient and is looked up afresh on
			// each run.
			ti.file = entry.file;
			ti.kind = ModuleKind.BIBLE;
			TextInfoBuilder.resolveReferences(ti);
			ti.languageName = (String) bible_sets.get(entry.langCode);
			// A code missing from the resource only logs; the module stays listed with a null
			// language name.
			if (ti.languageName == null) {
				log.severe("INTERNAL: Module " + entry.file.getName() + " lang code " + entry.langCode + " lookup failed");
			}
			if (log.isLoggable(Level.FINE)) {
				log.finer("Found " + entry.file.getAbsolutePath());
			}
			iml.add(ti);
			progress.report(1, current * 100 / moduleFiles.length);
			current++;
		}
		TextInfoCollection bibles = new TextInfoCollection();
		iml = (ArrayList) iml.clone();
		{
			// Each language name maps to its pair's index, zero-padded: "en;English;de;German"
			// gives English "0000" and German "0002", so string order follows resource order, and
			// the null name's "9999" sorts after both.
			HashMap keys = new HashMap();
			String rawKeys2 = AppContext.context.getResources().getString(R.string.res_bcv_biblegroups).toString();
			String[] cooked2 = rawKeys2.split(";");
			for (int i=0 ; i<cooked2.length ; i+=2) {
				keys.put(cooked2[i + 1], String.format("%04d", i));
			}
			keys.put(null, "9999");
			Collections.sort(iml,new KeyOrderComparator(bibles, keys));
		}
		bibles.items = iml;
		return bibles;
	}
	
	public static CachedTextList buildTextSet(ArrayList ti_cache, ModuleBufferCache cache, ProgressListener progress) {
		ArrayList iml = new ArrayList();
		ModuleFile[] moduleFiles = ModuleKind.TEXT.scanner.scan(
				BibleFolderFinder.getSearchPaths(),
				ModuleKind.TEXT.extra
		);
		int current = 0;
		for (ModuleFile entry : moduleFiles) {
			IndexedModule previous = (IndexedModule) cache.get(entry.file);
			IndexedModule ti;
			if (previous == null || hasChanged(previous, entry.file)) {
				ti = (IndexedModule) TextInfoBuilder.buildTextInfo(entry.file);
				if (ti == null) {
					// ignore bad module
					continue;
				}
				cache.put(entry.file, ti);
			} else {
				ti = previous;
			}
			ti.file = entry.file;
			ti.kind = ModuleKind.TEXT;
			// Each U+0096 character in the title becomes an ASCII hyphen, on reused records as
			// well.
			ti.title = ti.title.replace('\u0096', '-');
			TextInfoBuilder.resolveReferences(ti);
			if (log.isLoggable(Level.FINE)) {
				log.finer("Found " + entry.file.getAbsolutePath());
			}
			iml.add(ti);
			progress.report(2, current * 100 / moduleFiles.length);
			current++;
		}
		// persist the reference cache if it was modified
		ReferenceCacheImpl rman = (ReferenceCacheImpl) ((TextStore) TextStore.getInstance()).cache;
		// Saves only when the cache is dirty and holds at least one entry.
		if (!rman.dirty) {
			ReferenceCacheImpl.logger.fine("rman not saving - unmodified");
		} else if (rman.entries.size() == 0) {
			ReferenceCacheImpl.logger.fine("rman not saving - no entries");
		} else {
			ReferenceCacheImpl.logger.fine("rman save()");
			try {
				long start = System.currentTimeMillis();
				// Writes two shorts and an int of fixed value and the entry count, then per entry
				// the path via writeUTF, two longs, the byte count, the bytes and a fixed int.
				// writeUTF throws an IOException for a path over 65535 encoded bytes.
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rman.cacheFile)));
				try {
					out.writeShort(17407);
					out.writeShort(0);
					out.writeInt(250539759);
					out.writeInt(rman.entries.size());
					for (CacheEntry cached : (Collection<CacheEntry>) rman.entries.values()) {
						out.writeUTF(cached.file.getAbsolutePath());
						// The timestamp and length the entry was cached with are written, so bytes
						// cached before a change stay stale.
						out.writeLong(cached.lastModified);
						out.writeLong(cached.length);
						out.writeInt(cached.data.length);
						out.write(cached.data);
						out.writeInt(251592446);
					}
				} finally {
					// Close errors are only logged, so they never replace an exception thrown by
					// the writes.
					try {
						out.close();
					} catch (Exception e) {
						ReferenceCacheImpl.logger.log(Level.WARNING, "close failed", e);
					}
				}
				long elapsed = System.currentTimeMillis() - start;
				ReferenceCacheImpl.lastError = rman.cacheFile + ": saved in " + elapsed + " ms (" + rman.entries.size() + " objects)";
				// dirty is cleared only after a full write, so a failed save leaves the entries
				// marked unsaved.
				rman.dirty = false;
			} catch (RuntimeException e) {
				ReferenceCacheImpl.lastError = rman.cacheFile + ": save failed: " + e;
				throw e;
			} catch (IOException e) {
				ReferenceCacheImpl.lastError = rman.cacheFile + ": save failed: " + e;
				ReferenceCacheImpl.logger.log(Level.SEVERE, "rman store failed", e);
			}
		}
		CachedTextList texts = new CachedTextList();
		iml = (ArrayList) iml.clone();
		Collections.sort(iml, new TextInfoComparator(texts));
		texts.items = iml;
		return texts;
	}
	
	public static TextInfoCollection getBibleSet() {
		if (bibleSet == null) {
			throw new IllegalStateException("not initialized");
		}
		return bibleSet;
	}
	
	public static CachedTextList getTextSet() {
		if (textSet == null) {
			throw new IllegalStateException("not initialized");
		}
		return textSet;
	}
	
	/**
	 * Tests only bibleSet, which buildIndex assigns first, so it can be true while textSet or
	 * xrefSet is still null, for example after buildTextSet throws.
	 */
	public static boolean isInitialized() {
		return bibleSet != null;
	}
}
