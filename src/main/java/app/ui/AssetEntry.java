/*
 * A plain mutable holder; the constructor only copies its three arguments into the public fields.
 */
package app.ui;

/**
 * An asset of the "appdata" folder: its path in the APK, its name in storage and its size.
 */
public class AssetEntry {
	public String path;
	public String name;
	public long size;

	public AssetEntry(String path, String name, long size) {
		this.path = path;
		this.name = name;
		this.size = size;
	}
}
