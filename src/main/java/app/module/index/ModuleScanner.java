/*
 * Finds module files in the given folders; called once per module kind.
 */
package app.module.index;

import java.io.File;

public interface ModuleScanner {
	public ModuleFile[] scan(File[] paths, Object param);
}
