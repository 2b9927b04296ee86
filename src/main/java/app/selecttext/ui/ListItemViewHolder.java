/*
 * Caches the name label and star checkbox of one list row.
 */
package app.selecttext.ui;

import android.widget.CheckBox;
import android.widget.TextView;

public class ListItemViewHolder {
	public TextView nameView;
	public CheckBox starView;
}
