/*
 * Keeps a static list, capped at five entries, of recently recorded exceptions.
 */
package app.scan;

import java.util.ArrayList;
import java.util.List;

/** Holds list of recent exceptions that have occurred. 
 */
public class ExceptionLog {
	public static List recentExceptions = new ArrayList();

	// Keeps only the five most recent exceptions, newest first
	public static void record(Exception e) {
	    recentExceptions.add(0, e);
	    if (recentExceptions.size() > 5) {
	        // Once a sixth entry arrives, the oldest one, at the end, is dropped.
	        recentExceptions.remove(recentExceptions.size()-1);
	    }
	}
}
