/*
 * Caches ModuleRecord objects per module File in a map that is Java-serialized to dbj_files.bin in
 * the app cache directory. The lazily created singleton reads that file in its constructor. put
 * marks the map dirty, so the next flush rewrites the whole file. loadStatus and saveStatus hold
 * readable results of the last load and save, using <br> separators.
 */
package app.storage;

import app.scan.AppContext;
import app.module.index.ModuleRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleBufferCache {
	public static String loadStatus = "";
	public static String saveStatus = "";
	
	public static Logger logger = Logger.getLogger(ModuleBufferCache.class.getName());
	public File bufferFile;
	
	public Map objects;
	public boolean dirty;
	
	public static ModuleBufferCache instance = null;
	
	/**
	 * Created on first call; the constructor reads the cache file, so that first call pays the
	 * load time.
	 */
	public static ModuleBufferCache getInstance() {
		if (instance == null) {
			instance = new ModuleBufferCache();
		}
		return instance;
	}
	
	public ModuleBufferCache() {
		File cacheDir = AppContext.getContext().getCacheDir();

		File bufferFile = new File(cacheDir, "dbj_files.bin");
		objects = new HashMap();
		this.dirty = false;
		this.bufferFile = bufferFile;
		// stays dirty unless the load below succeeds, so the next flush writes a fresh file
		this.dirty = true;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			logger.info("Loading module buffer from " + bufferFile.getAbsoluteFile());
			long time = System.currentTimeMillis();
			fis = new FileInputStream(bufferFile);
			ois = new ObjectInputStream(new BufferedInputStream(fis, 8192));
			// On any failure before this line, objects stays the empty HashMap and dirty stays
			// true.
			this.objects = (Map) ois.readObject();
			this.dirty = false;
			time = System.currentTimeMillis() - time;
			loadStatus = bufferFile + "<br>(load " + time + " ms, " + objects.size() + " objects)";
		}
		catch (FileNotFoundException x) {
			// Not an error, just initialize a new, empty cache
			logger.log(Level.INFO, "module buffer file " + bufferFile + " not found, creating new");
			loadStatus = bufferFile + " not found";
		}
		catch (AssertionError x) {
			logger.log(Level.WARNING, "Load of module buffer failed due to: " + x);
			logger.log(Level.INFO, "CNFE", x);
			loadStatus = bufferFile + " exc: " + x;
		}
		catch (Exception x) {
			logger.log(Level.WARNING, "Load of module buffer failed due to: " + x);
			logger.log(Level.INFO, "CNFE", x);
			loadStatus = bufferFile + " exc: " + x;
		}
		finally {
			try {
				if (ois != null) {
					ois.close();
				}
				else if (fis != null) {
					// the ObjectInputStream constructor failed on an empty or truncated file
					fis.close();
				}
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "close failed", e);
			}
		}
	}

	
	/**
	 * Returns null for files never stored or after a failed load; keys match by File.equals, so
	 * the path spelling must match the one used in put.
	 */
	public ModuleRecord get(File file) {
		return (ModuleRecord) objects.get(file);
	}
	
	public void flush() {
		if (dirty) {
			long time = System.currentTimeMillis();
			ObjectOutputStream oos = null;
			try {
				// The whole map is written, replacing any previous file contents.
				oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(bufferFile)));
				oos.writeObject(objects);
				time = System.currentTimeMillis() - time;			
				saveStatus = bufferFile + "<br>(save in " + time + " ms, " + objects.size() + " objects)";
			}
			catch (IOException x) {
				this.saveStatus = bufferFile + " save failed: " + x;
				logger.log(Level.INFO, "Failed save of buffer file " + bufferFile, x);
			}
			catch (RuntimeException e) {
				this.saveStatus = bufferFile + " save failed: " + e;
				throw e;
			}
			finally {
					try {
						if (oos != null) {
							oos.close();
						}
					}
					catch (Exception x) {
						logger.log(Level.INFO, "Close failed", x);
					}
			}
			dirty = false;
		}
	}

	
	public void put(File file, ModuleRecord fr) {
			objects.put(file, fr);
			dirty = true;
	}
}
