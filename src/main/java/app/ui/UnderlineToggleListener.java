/*
 * Forwards a change of the underline switch to the activity's onOptionsItemSelected with the
 * stored menu item, so a toggle is handled like selecting that item. isChecked is not passed on.
 */
package app.ui;

import android.view.MenuItem;
import android.widget.CompoundButton;

/**
 * Listener for Underline Toggle switch
 */
public class UnderlineToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final MenuUpdateTask owner;
	public final MenuItem item;

	public UnderlineToggleListener(MenuUpdateTask owner, MenuItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		owner.activity.onOptionsItemSelected(item);
	}
};
