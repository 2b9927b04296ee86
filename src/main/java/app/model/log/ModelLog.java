/*
 * Holds a shared logger for this package, named after the class.
 */
package app.model.log;

import java.util.logging.Logger;

public class ModelLog {
	public static Logger LOG = Logger.getLogger(ModelLog.class.getName());
}
