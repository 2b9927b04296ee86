/*
 * Walks a directory tree from a starting path and appends one HTML line per folder, with its count
 * of plain files, to a shared StringBuilder. scanPath starts the walk and returns the number of
 * distinct folders reached. Because visited persists, a second scanPath on the same instance skips
 * folders already seen, and the count accumulates. System folders, unreadable folders and symbolic
 * links are noted but not entered. In folders that look like GS4 data, each plain file is listed
 * as well.
 */
package app.scan;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FolderScanner {
	
	public StringBuilder output;
	public HashSet visited = new HashSet();
	
	public FolderScanner(StringBuilder output) {
		this.output = output;
	}
	
	public int scanPath(String searchPath) {
		scanFolder(new File(searchPath));
		return visited.size();
	}
	
	public static final Set SYSTEM_FOLDERS = new HashSet(Arrays.asList(new String[] {
		"/acct",
		"/system",
		"/sys",
		"/proc",
		"/dev",
		"/etc",
		"/vendor",
	}));
	
	/** Recurses folder. 
	 * 
	 * Stops examining once the report text exceeds 1 MB
	 */
	public void scanFolder(File folder) {
		// The size check runs before each folder, so the report can pass 1 MB by at most one
		// folder's lines. After that, each remaining folder gets only a short note.
		if (output.length() > 1024 * 1024) { 
			writeLine(folder, "too much data (not examined)", null);
			return;
		}
		// The folder is added before the system-folder check, so system folders count toward the
		// total that scanPath returns.
		if (!visited.add(folder)) {
			// Already visited
			return;
		}
		
		String path = folder.getAbsolutePath();
		if (SYSTEM_FOLDERS.contains(path)) {
			// System folders are reported but not crawled
			writeLine(folder, "system folder", null);
			return;
		}
		
		// listFiles returns null when the folder cannot be read.
		File[] list = folder.listFiles();
		if (list == null) {
			writeLine(folder, "no access", null);
			return;
		}
		int fileCount = 0;
		for (File file : list) {
			if (file.isFile()) {
				fileCount++;
			}
		}
		writeLine(folder, null, fileCount);
		
		// Check for gs4 files
		boolean probablyGs4Folder = Gs4Detector.matchesGs4Folder(folder, list);
		
		// Recurse
		for (File subFolder : list) {
			if (!subFolder.isDirectory()) {
				if (probablyGs4Folder) {
					writeLine(subFolder, null, null);
				}
				continue;
			}
			
			File canonicalFile;
			try {
				// If the canonical file differs from the listed one, the entry is a link. For
				// example, a entry resolving to b/target is reported with its target and not
				// entered.
				canonicalFile = subFolder.getCanonicalFile();
			} catch (IOException e) {
				writeLine(subFolder, "exception: " + e, null);
				canonicalFile = null;
			}
			if (canonicalFile == null) {
				continue;
			}
			if (!canonicalFile.equals(subFolder)) {
				// Symbolic links are reported, not followed
				writeLine(subFolder, " => " + canonicalFile.getAbsolutePath(), null);
				continue;
			}
			
			scanFolder(subFolder);
		}
	}

	/**
	 * Each line ends in <br /> for HTML display. When fileCount is given, it follows in
	 * parentheses, for example ending with (12)<br />.
	 */
	public void writeLine(File file, String comment, Integer fileCount) {
		if (fileCount != null) {
			output.append(file.getAbsolutePath() + "  " + (comment != null ? ("- " + comment) : "") + " (" + fileCount + ")<br />");
		} else {
			output.append(file.getAbsolutePath() + "  " + (comment != null ? ("- " + comment) : "") + " <br />");			
		}
	}
}
