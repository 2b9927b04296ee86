/*
 * Holds one lookup menu entry: its label, its icon resource id and the intent naming its target.
 */
package app.lookup.menu;

import android.content.Intent;

public class LookupItem {
	public String label;
	public int iconRes;
	public Intent intent;

	public LookupItem(String label, int iconRes, Intent intent) {
		super();
		this.label = label;
		this.iconRes = iconRes;
		this.intent = intent;
	}
}
