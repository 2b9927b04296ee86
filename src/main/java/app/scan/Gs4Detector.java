/*
 * Recognises folders that probably hold GS4 data by their file extensions, so that the folder
 * scanner lists their files too.
 */
package app.scan;

import java.io.File;
import java.util.logging.Logger;

public final class Gs4Detector {
	public static Logger logger = Logger.getLogger(Gs4Detector.class.getName());
	
	/** Returns true if this folder is probably related to GS4 (strong clue is .KXM, .DAT, .GML, .XRF etc). 
	 */
	public static boolean matchesGs4Folder(File folder, File[] list) {
		for (File file : list) {
			String name = file.getName();
			// Only all-upper or all-lower suffixes match, so a name such as x.Dat does not. The
			// first match ends the search.
			if (name.endsWith(".KXM") || name.endsWith(".kxm") || name.endsWith(".DAT") || name.endsWith(".dat")
					|| name.endsWith(".GML") || name.endsWith(".gml") || name.endsWith(".XRF") || name.endsWith(".xrf")
					|| name.endsWith(".KHM") || name.endsWith(".khm")) {
				logger.info("Detected " + folder + " as GS4 folder (matched " + name + ")");
				return true;
			}
		}
		return false;
	}
}
