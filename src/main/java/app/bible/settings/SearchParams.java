package app.bible.settings;

/**
 * Holds a named search value with a count, at format version 1.
 */
public class SearchParams {
	public int version=1;
	public String name;
	public int count;
	public String value;
}
