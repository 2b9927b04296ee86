/*
 * Two fixed colour setups, each carrying its colours as packed ints and the theme value the page
 * gets.
 */
package app.bible.core.ui.settings;

/**
 * The colour setups: screen background, search row background and text colour (ARGB), the page's
 * body colour (RGB, sent to the page as a decimal) and the theme value the page gets.
 */
public enum ColorSetup {
	/**
	 * bodyColor has no alpha byte, so as a decimal it goes out as 16777215 for white and 0 for
	 * black.
	 */
	BLACK_ON_WHITE(0xFFFFFFFF, 0xFFDDDDDD, 0xFF000000, 0xFFFFFF, "blackonwhite"),
	WHITE_ON_BLACK(0xFF000000, 0xFF333333, 0xFFFFFFFF, 0x000000, "whiteonblack");

	public final int background, searchRowBackground, searchTextColor, bodyColor;
	/**
	 * ModuleSetting stores the constant's name, not value, and reads it back with valueOf.
	 */
	public final String value;

	ColorSetup(int background, int searchRowBackground, int searchTextColor, int bodyColor, String value) {
		this.background = background;
		this.searchRowBackground = searchRowBackground;
		this.searchTextColor = searchTextColor;
		this.bodyColor = bodyColor;
		this.value = value;
	}
}
