/*
 * Wraps an opened dictionary loader and its module record, and for a TEXT module that is an
 * IndexedModule also holds four pooled companion topic lists: the khm page file, the kom file in
 * bibleFile, the xin verse file and the kmm index file. The constructor takes each of these from
 * PoolManager, and close() releases them and the loader back to the pool. finalize() only logs
 * when close() was skipped, and findFirst() takes and releases its own kmm reference.
 */
package app.model;

import app.dict.format.Bitmap;
import app.dict.format.Cursor;
import app.dict.format.DictionaryLoader;
import app.dict.format.TopicList;
import app.module.index.IndexedModule;
import app.module.index.ModuleKind;
import app.module.index.ModuleRecord;
import app.pool.FileOpenException;
import app.pool.PoolManager;
import app.pool.store.PoolLog;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentModel {
	public static Logger LOG = Logger.getLogger(DocumentModel.class.getName());
	
	public DictionaryLoader document;
	
	public ModuleRecord module;
	
	public Cursor		cursor = null;
	/**
	 * All four lists stay null unless the module is a TEXT IndexedModule, so close() and callers
	 * must allow for null.
	 */
	public TopicList indexFile, bibleFile, pageFile = null, verseFile;

	public boolean		isBible;
	
	public DocumentModel(DictionaryLoader doc, ModuleRecord module) {
		this.document = doc;
		this.module = module;
		if (this.module.kind==ModuleKind.TEXT) {
			if (module instanceof IndexedModule) {
				pageFile = PoolManager.openKhm(module);
				
				// Look up the kom file in the pool, opening it if it is not there yet
				IndexedModule indexed = (IndexedModule) module;
				String key = PoolManager.stripExtension(indexed);
				Object kom = PoolManager.store.entries.get(PoolManager.store.keyFor(4, key));
				// The containsKey test tells a cached null, meaning the kom file was found missing
				// earlier, apart from no entry at all; only the second case opens the file, so a
				// missing file is looked up once.
				if (kom==null && !PoolManager.store.entries.containsKey(PoolManager.store.keyFor(4, key))) {
					TopicList opened = null;
					TopicList loaded = null;
					try {
						File komFile = indexed.indexFile;
						if (komFile==null || !komFile.exists()) {
							PoolLog.logger.info("kom file not found for " + indexed.file.getName());
						}
						else {
							opened = new TopicList(komFile.getAbsolutePath());
							opened.open(3);
							loaded = opened;
						}
					}
					catch (IOException e) {
						// The finally block below still runs before this exception leaves, so a
						// half-opened list is reset first.
						throw new FileOpenException(indexed.file);
					}
					finally {
						// close a file that was opened but could not be loaded
						if (loaded==null && opened!=null) {
							// opened is set before open(3) and loaded only after it returns, so
							// this branch runs only when open(3) threw.
							try {
								opened.reset();
							}
							catch (Exception e) {
								PoolLog.logger.log(Level.WARNING, "close failed", e);
							}
						}
					}
					// The result is stored even when null, which is what the containsKey check
					// above relies on.
					PoolManager.store.put(4, key, loaded);
					kom = loaded;
				}
				PoolManager.logGet(4, key, kom);
				bibleFile = (TopicList) kom;
				
				verseFile = PoolManager.openXin(module);
				indexFile = PoolManager.openKmm(module);
			}
		}
	}
	
	/**
	 * Valid only before close(), which sets document to null.
	 */
	public int getVerseCount() {
		return document.info.stats.verseCount;
	}
	
	/**
	 * Search the document for a string.
	 */
	public Integer findFirst(String search) {
		if (this.module instanceof IndexedModule) {
			TopicList kmmFile = PoolManager.openKmm(this.module);
			if (kmmFile!=null) {
				try {
					// Uses a fresh pooled kmm reference instead of indexFile, and the finally
					// block releases it whether or not the search throws; no hit, no kmm file or a
					// non-indexed module gives null.
					Bitmap b = new Bitmap(((IndexedModule) this.module).versionNumber);
					kmmFile.search(search, b, true);
					if (b.count > 0) {
						return b.first();
					}
				}
				finally {
					PoolManager.release(kmmFile);
				}
			}
		}
		return null;
	}
	
	@Override
	public void finalize() {
		// Only three of the five fields are checked, so a model holding just indexFile or
		// verseFile is not reported.
		if (this.bibleFile!=null || this.pageFile!=null || this.document!=null) {
			LOG.warning("DocumentModel for " + this.module.file.getName() + " finalized, but not closed");
		}
	}
	
	public void close() {
		if (this.indexFile!=null) {
			PoolManager.release(this.indexFile);
		}
		
		if (this.verseFile!=null) {
			PoolManager.release(this.verseFile);
		}
		
		if (this.bibleFile!=null) {
			PoolManager.release(this.bibleFile);
		}
		if (this.pageFile!=null) {
			PoolManager.release(this.pageFile);
		}
		if (this.document!=null) {
			PoolManager.release(this.document);
		}
		
		// Nulling after release makes a second close() release nothing again and keeps finalize()
		// quiet.
		this.indexFile = null;
		this.verseFile = null;
		this.bibleFile = null;
		this.pageFile = null;
		this.document = null;
	}
}
