/*
 * Caches the star checkbox and label of one expandable-list child row.
 */
package app.selecttext.ui;

import android.widget.CheckBox;
import android.widget.TextView;

public class ChildViewHolder {
	public CheckBox starView;
	public TextView labelView;
}
