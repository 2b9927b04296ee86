/*
 * Toggles a module's favourite state when its star is clicked in the expandable list, stores the
 * new state, and then tells the host about it.
 */
package app.selecttext.ui;

import android.view.View;
import android.widget.CheckBox;

import app.module.index.ModuleRecord;


public class ExpandableStarClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		CheckBox checkbox = (CheckBox) v;
		int id = checkbox.getId();
		// getChildView set the checkbox id to the module's index in adapter.modules, so that id
		// picks the record; the new state is the inverse of the stored one.
		boolean checked;
		if (this.adapter.favorites.isFavorite((ModuleRecord) adapter.modules
				.get(id))) {
			checked = false;
		} else {
			checked = true;
		}
		checkbox.setChecked(checked);
		adapter.favorites.setFavorite(
				(ModuleRecord) adapter.modules.get(id), checked);
		SelectTextHost host = adapter.host;
		ModuleRecord mod = (ModuleRecord) adapter.modules
				.get(id);
		host.refresh(mod, checked);
	}

	public final SelectTextExpandableAdapter adapter;

	public ExpandableStarClickListener(SelectTextExpandableAdapter adapter) {
		super();
		this.adapter = adapter;
	}
}
