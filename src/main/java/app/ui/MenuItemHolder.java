package app.ui;

import android.view.MenuItem;

import b.c.q.q2;

import no.veldatro.db.mobile.MobBibelActivity;

/**
 * Menu item.
 */
public class MenuItemHolder implements q2 {

	public final MenuItem menuItem;

	/**
	 * The activity argument is not stored; only the menu item is kept.
	 */
	public MenuItemHolder(MobBibelActivity activity, MenuItem menuItem) {
		this.menuItem = menuItem;
	}
}
