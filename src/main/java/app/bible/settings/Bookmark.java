/*
 * One saved bookmark: its paragraph position, key name and save time.
 */
package app.bible.settings;

import java.util.Date;

public class Bookmark {
	public int position;
	public String name;
	public Date date;
}
