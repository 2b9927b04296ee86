/*
 * Static configuration shared across the process: a fixed list of mirror base URLs, one shared
 * ModuleRegistry, and serif typefaces built once in the static initializer. getAppVersion reads
 * the version name of the running package.
 */
package app.storage;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

public final class BibleConfig {
    public static final String[] mirrorUrls = new String[]{
	    "http://www.mirror-one.example/ssm/", 
	    "http://mirror-two.example/db/ssm/",
	    "http://www.mirror-three.example/ssm/",
    };
    public static ModuleRegistry registry = new ModuleRegistry();
    
    public static Typeface serif;
    public static Typeface serifBold;
    
    static {
        serif = Typeface.create("serif", Typeface.NORMAL);
        serifBold = Typeface.create("serif", Typeface.BOLD);
		
    }
    
    public static String getAppVersion(Activity activity) {
        try {
        	PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        	return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	throw new RuntimeException("could not determine version", e);
        }
    }    
}
