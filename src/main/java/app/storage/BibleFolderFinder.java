/*
 * Locates the directories that may hold Bible modules and caches them in static fields. On its
 * first call, getSearchPaths checks the configured extra-directory setting; if the setting is
 * blank or the directory is missing, it scans findDefaultPaths and stores the first folder that
 * Gs4Detector accepts back into the setting. It then prepares a "bibel" folder in app-private
 * storage. Finally it builds the ordered list, with the configured directory first and the
 * defaults after it. addSearchPath removes duplicate canonical directories, and getWritableDir
 * picks the first listed path where a temp file can be created.
 */
package app.storage;

import android.os.Environment;

import app.bible.settings.ModuleSetting;
import app.scan.AppContext;
import app.scan.Gs4Detector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BibleFolderFinder {
    public static Logger logger = Logger.getLogger(BibleFolderFinder.class.getName());
    /**
     * Stays null until the first getSearchPaths call and is returned unchanged after that, so
     * later changes to the setting or to storage are not seen.
     */
    public static File[] cachedSearchPaths = null;
    /**
     * Holds the result once found; while no path passes the write test it stays null, and the
     * probe runs again on every call.
     */
    public static File writableDir = null;

    public static File getWritableDir() {
    	if (writableDir != null) {
    		return writableDir;
    	}
    	
    	// Paths are probed in search order, so the configured directory wins when it is writable;
    	// if none passes, null is returned.
    	for (File dir : getSearchPaths()) {
    		boolean ok = false;
    		try {
    			File tmpFile = File.createTempFile("dbj", "writecheck", dir);
    			tmpFile.delete();
    			ok = true;
    		} catch (IOException e) {
    			// ignore
    		}
    		if (ok) {
    			writableDir = dir;
    			break;
    		}
    	}
    	return writableDir;
    }
    
    public static File[] getSearchPaths() {
        if (cachedSearchPaths == null) {
            logger.info("Extrafiledir=" + ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue());
            // Autodetection runs only when the setting is null, blank after trimming, or names a
            // path that does not exist.
            if (ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue() == null || ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue().trim().length() == 0 || !(new File(ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue())).exists()) {
                logger.info("Discovering file paths");
                // automatically detect
                File[] candidates = findDefaultPaths();
                Set checked = new HashSet();
                for (File candidate : candidates) {
                    String canonical;
                    try {
                        // Candidates are compared by canonical path, falling back to the absolute
                        // path when resolution fails, so two spellings of one directory are
                        // examined once.
                        canonical = candidate.getCanonicalPath();
                    } catch (IOException e) {
                        canonical = candidate.getAbsolutePath();
                    }
                    if (checked.add(canonical)) {
                        boolean isGS4 = false;
                        if (candidate.exists() && candidate.isDirectory()) {
                            File[] files = candidate.listFiles();
                            // listFiles returns null on an I/O error, which usually means the
                            // directory cannot be read.
                            if (files == null) {
                                logger.severe(" * Could not list files in " + candidate + ": Likely no access");
                            }
                            else {
                                isGS4 = Gs4Detector.matchesGs4Folder(candidate, files);
                            }
                        }
                        if (!isGS4) {
                            logger.info(" * Not found in " + candidate + " (exists=" + candidate.exists() + ")");
                        }
                        else {
                            // The folder is stored with a trailing slash, and the loop stops at
                            // the first match; the value then becomes the preferred path below.
                            ModuleSetting.MODULES_EXTRA_DIRECTORY.value = candidate + "/";
                            break;
                        }
                    }
                }
            }

            logger.info("Generating install path list");

            // getExternalFilesDir can return null when shared storage is unavailable; in that
            // case, or if the bibel folder cannot be made there, the internal files directory is
            // tried next.
            File android23PrivateExtDir = AppContext.getContext().getExternalFilesDir(null);
            if (android23PrivateExtDir != null && !android23PrivateExtDir.exists()) {
                if (android23PrivateExtDir.mkdirs()) {
                    logger.info("Created " + android23PrivateExtDir);
                }
                else {
                    logger.warning("Failed to create " + android23PrivateExtDir);
                }
            }
            boolean bibleFolderInitPrivate = false;
            if (android23PrivateExtDir != null) {
                if (android23PrivateExtDir.exists() && android23PrivateExtDir.isDirectory()) {
                    File bibleFolder = ensureBibleFolder(new File(android23PrivateExtDir, "bibel"));
                    if (bibleFolder != null) {
                        bibleFolderInitPrivate = true;
                    }
                }
            }
            if (!bibleFolderInitPrivate) {
                File android21PrivateDir = AppContext.getContext().getFilesDir();
                if (android21PrivateDir != null && !android21PrivateDir.exists()) {
                    if (android21PrivateDir.mkdirs()) {
                        logger.info("Created " + android21PrivateDir);
                    }
                    else {
                        logger.warning("Failed to create " + android21PrivateDir);
                    }
                }
                boolean bibleFolderInitInside = false;
                if (android21PrivateDir != null) {
                    if (android21PrivateDir.exists() && android21PrivateDir.isDirectory()) {
                        File bibleFolder = ensureBibleFolder(new File(android21PrivateDir, "bibel"));
                        if (bibleFolder != null) {
                            bibleFolderInitInside = true;
                        }
                    }
                }
                // If neither bibel folder could be prepared, only a log entry is written and the
                // path list is still built.
                if (!bibleFolderInitInside) {
                    logger.info("Initialized Bible folder (reusing files dir): " + android21PrivateDir);
                }
            }

            // The configured or detected directory goes first, so it takes precedence over the
            // default paths, which keep the order findDefaultPaths gives.
            ArrayList preferredPaths = new ArrayList();
            if (ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue() != null && ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue().trim().length() > 0) {
                addSearchPath(preferredPaths, new File(ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue()));
            }

            // Default search paths
            File[] autoPaths = findDefaultPaths();
            for (File  path : autoPaths) {
                addSearchPath(preferredPaths, path);
            }

            cachedSearchPaths = (File[]) preferredPaths.toArray(new File[preferredPaths.size()]);
        }
        return cachedSearchPaths;
    }

    /**
     * Adds the canonical form of extDir only if it exists, is a directory and matches no listed
     * path by case-insensitive absolute path; returns true only when added. Example: with
     * .../bible listed, a .../Bible that resolves to a differently cased path is rejected by the
     * ignore-case match.
     */
    public static boolean addSearchPath(ArrayList paths, File extDir) {
        File resolved = null;
        try {
            if (extDir != null && extDir.exists()) {
                resolved = extDir.getCanonicalFile();
                Iterator iterator = paths.iterator();
                while (iterator.hasNext()) {
                    File other = (File) iterator.next();
                    if (other.getAbsolutePath().equalsIgnoreCase(resolved.getAbsolutePath())) {
                        logger.info("  already added: " + resolved + " (" + extDir.getAbsolutePath() + ")");
                        return false;
                    }
                }
                // An existing plain file fails isDirectory and falls through to the final log and
                // a false result.
                if (!paths.contains(resolved) && resolved.isDirectory()) {
                    paths.add(resolved);
                    logger.info("  adding: " + resolved + " (" + extDir.getAbsolutePath() + ")");
                    return true;
                }
            }
            else {
                logger.info("  not adding: " + extDir + " (" + (extDir != null ? extDir.getAbsolutePath() : null) + ")");
                return false;
            }
        }
        catch (Exception ex) {
            // resolved is still null when getCanonicalFile threw, so the raw argument is logged
            // instead.
            if (resolved == null) {
                resolved = extDir;
            }
            logger.log(Level.WARNING, "Could not resolve file: " + resolved + ": " + ex, ex);
        }

        // Only reached with a non-null extDir, because null returns from the else branch above.
        logger.info("  not adding2: " + resolved + " (" + extDir.getAbsolutePath() + ")");
        return false;
    }

    /**
     * For each known storage root, builds six candidate folder names (bibel and bible in lower,
     * title and upper case). It then adds the app's external and internal files directories. Only
     * existing directories survive addSearchPath.
     */
    public static File[] findDefaultPaths() {
        File[] baseDirs = new File[] {
                Environment.getExternalStorageDirectory(),
                new File("/storage/sdcard1"),
                new File("/storage/extSdCard"),
                new File("/mnt/sdcard/external_sd"),
                new File("/mnt/external_sd"),
                new File("/storage/external_SD"),
                new File("/storage/ext_sd"),
                new File("/storage/removable/sdcard1")
        };

        // Log candidate status
        for (int i = 0; i < baseDirs.length; i++) {
            File candidate = baseDirs[i];
            try {
                // This only logs; a root that does not exist is reported with an empty canonical
                // path.
                String path = candidate.exists() ? ("" + candidate.getCanonicalPath()) : "";
                logger.info("Search path: " + candidate.getPath() + " => " + candidate.getAbsolutePath() + " => " + path);
            }
            catch (IOException e) {
                logger.info("Search path: " + candidate.getPath() + " => " + candidate.getAbsolutePath() + ": " + e);
            }
        }

        // Add candidates
        Set checked = new HashSet();
        ArrayList paths = new ArrayList();
        for (int i = 0; i < baseDirs.length; i++) {
            File baseDir = baseDirs[i];
            try {
                File bibelLower = new File(baseDir, "bibel");
                File bibelTitle = new File(baseDir, "Bibel");
                File bibelUpper = new File(baseDir, "BIBEL");
                File bibleLower = new File(baseDir, "bible");
                File bibleTitle = new File(baseDir, "Bible");
                File bibleUpper = new File(baseDir, "BIBLE");
                // Roots that resolve to the same canonical directory are scanned only once. If
                // resolution throws IOException, the whole root is skipped.
                File canonicalBase = baseDir.getCanonicalFile();
                if (checked.add(canonicalBase)) {
                    addSearchPath(paths, bibelLower);
                    addSearchPath(paths, bibelTitle);
                    addSearchPath(paths, bibelUpper);
                    addSearchPath(paths, bibleLower);
                    addSearchPath(paths, bibleTitle);
                    addSearchPath(paths, bibleUpper);
                }
            }
            catch (IOException e) {
                logger.info("Could not access " + baseDir + " for getSearchPaths: " + e);
            }
        }

        // A null result from getExternalFilesDir is handled by addSearchPath, which logs and skips
        // it.
        addSearchPath(paths, AppContext.getContext().getExternalFilesDir(null));
        addSearchPath(paths, AppContext.getContext().getFilesDir());

        return (File[]) paths.toArray(new File[0]);
    }

    /**
     * Creates a new folder and saves a marker file if folder does not exist.
     * @param bibleFolder  folder to ensure
     * @return null when failed, the folder on success
     */
    public static File ensureBibleFolder(File bibleFolder) {
        if (!bibleFolder.exists()) {
            // mkdir creates only the last path element; both callers have already checked that the
            // parent exists.
            if (!bibleFolder.mkdir()) {
                logger.warning("Failed to create " + bibleFolder);
                return null;
            }
            else {
                logger.info("Created " + bibleFolder);
                // The marker is written only for a newly created folder; failing to write it does
                // not make the method return null.
                File markerFile = new File(bibleFolder, ".dbm-created");
                try {
                    markerFile.createNewFile();
                }
                catch (IOException f) {
                    logger.warning("Could not create marker file: " + markerFile + ": " + f);
                }
                logger.info("Initialized Bible folder (created): " + bibleFolder);
            }
        }
        else {
            logger.info("Initialized Bible folder (existing): " + bibleFolder);
        }
        return bibleFolder;
    }
}
