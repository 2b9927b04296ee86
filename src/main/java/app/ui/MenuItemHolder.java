package app.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import no.veldatro.db.mobile.MobBibelActivity;

/**
 * Menu item.
 */
public class MenuItemHolder implements SearchView.OnQueryTextListener {

	public final MenuItem menuItem;

	/**
	 * The activity argument is not stored; only the menu item is kept.
	 */
	public MenuItemHolder(MobBibelActivity activity, MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	/**
	 * Not handled here: the search view then sends the query as ACTION_SEARCH to the activity.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
