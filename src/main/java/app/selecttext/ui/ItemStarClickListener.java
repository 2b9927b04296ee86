/*
 * Flips a module's favourite flag when its star is clicked in the flat list. It uses the checkbox
 * id, which SelectTextListAdapter.getView sets to the row position, as the index into
 * adapter.items.
 */
package app.selecttext.ui;

import android.view.View;
import android.widget.CheckBox;

import app.module.index.ModuleRecord;


public class ItemStarClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		CheckBox checkbox = (CheckBox) v;
		int id = checkbox.getId();
		if (this.adapter.favorites.isFavorite((ModuleRecord) adapter.items.get(id))) {
			checkbox.setChecked(false);
			adapter.favorites
					.setFavorite((ModuleRecord) adapter.items.get(id), false);
			// In read-only mode the favourite change is still stored and the checkbox updated, but
			// the host is not asked to refresh.
			if (adapter.readOnly)
				return;
			SelectTextHost host = adapter.host;
			ModuleRecord mod = (ModuleRecord) adapter.items.get(id);
			host.refresh(mod, false);
		} else {
			checkbox.setChecked(true);
			adapter.favorites
					.setFavorite((ModuleRecord) adapter.items.get(id), true);
			if (adapter.readOnly)
				return;
			SelectTextHost host = adapter.host;
			ModuleRecord mod = (ModuleRecord) adapter.items.get(id);
			host.refresh(mod, true);
		}
	}

	public final SelectTextListAdapter adapter;

	public ItemStarClickListener(SelectTextListAdapter adapter) {
		super();
		this.adapter = adapter;
	}
}
