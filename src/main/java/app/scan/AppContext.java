package app.scan;

import android.content.Context;

/** Holds reference to application context 
 */
public final class AppContext {
	/** Keep a pointer to our application context.
	 */
	public static Context context;
}
