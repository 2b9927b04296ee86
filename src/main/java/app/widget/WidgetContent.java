/*
 * Holds the text, title and page shown by one devotional widget.
 */
package app.widget;

public class WidgetContent {
	public String text, title;
	public int page;
}
