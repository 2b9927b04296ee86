package app.bible.settings;

/**
 * The current search: its mode (1 = none), name, hit count and value.
 */
public class SearchParams {
	public int mode=1;
	public String name;
	public int count;
	public String value;
}
