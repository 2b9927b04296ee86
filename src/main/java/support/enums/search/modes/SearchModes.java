/*
 * Maps one-based modes to a zero-based ordinal and a history name: mode 3 gives 2 and "UND"; name
 * throws outside 1..5.
 */
package support.enums.search.modes;

/**
 * The search modes of the main screen: 1 none, 2 text search, 3 underlines, 4 verses a text
 * paragraph cites, 5 cross references. name gives the history type of each.
 */
public final class SearchModes {
	private static final String[] NAMES = {"SRC", "SEA", "UND", "XUT", "XRF"};

	public static int ordinal(int mode) {
		return mode - 1;
	}

	public static String name(int mode) {
		return NAMES[mode - 1];
	}
}
