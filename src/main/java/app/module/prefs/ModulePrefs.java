/*
 * Holds a logger and plain user name and password fields for module preferences.
 */
package app.module.prefs;

import java.util.logging.Logger;

public class ModulePrefs {
    public static Logger log = Logger.getLogger(ModulePrefs.class.getName());
    public String username;
    public String password;
}
