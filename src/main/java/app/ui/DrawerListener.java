package app.ui;

import android.view.View;

import com.google.android.material.navigation.NavigationView;

import no.veldatro.db.mobile.MobBibelActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Drawer listener that shows the main menu items and hides the context menu items.
 */
public class DrawerListener implements b.l.a.d_2 {
	public final MobBibelActivity activity;

	public DrawerListener(MobBibelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(View drawerView, float offset) {
	}

	@Override
	public void b(int state) {
	}

	@Override
	public void c(View drawerView) {
	}

	/**
	 * Shows the main items and hides the context items, reversing what MenuUpdateTask sets. Every
	 * id must exist in the menu, since findItem returns null for an unknown id.
	 */
	@Override
	public void d(View drawerView) {
		NavigationView upgradeNavigationView = (NavigationView) activity.findViewById(R.id.nav_view);
		for (int i : activity.mainMenuIds) {
			upgradeNavigationView.menu.findItem(i).setVisible(true);
		}
		for (int i : activity.contextMenuIds) {
			upgradeNavigationView.menu.findItem(i).setVisible(false);
		}
	}
};
