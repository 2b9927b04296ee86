/*
 * Restores the drawer's main menu once the drawer closes. It shows each item in mainMenuIds and
 * hides each in contextMenuIds, which undoes the switch MenuUpdateTask makes before it opens the
 * drawer for a verse. The slide, state-change and open callbacks do nothing.
 */
package app.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import no.veldatro.db.mobile.MobBibelActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Drawer listener that shows the main menu items and hides the context menu items.
 */
public class DrawerListener implements DrawerLayout.DrawerListener {
	public final MobBibelActivity activity;

	public DrawerListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDrawerSlide(View drawerView, float offset) {
	}

	@Override
	public void onDrawerStateChanged(int state) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
		// findItem returns null for an id missing from the menu, and then setVisible throws.
		for (int i : activity.mainMenuIds) {
			navigationView.getMenu().findItem(i).setVisible(true);
		}
		for (int i : activity.contextMenuIds) {
			navigationView.getMenu().findItem(i).setVisible(false);
		}
	}
};
