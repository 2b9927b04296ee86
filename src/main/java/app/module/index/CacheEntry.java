/*
 * Holds one cached file's bytes with the length and timestamp recorded alongside.
 */
package app.module.index;

import java.io.File;

public class CacheEntry {
	public File file;
	public byte[] data;
	public long length, lastModified;
}
