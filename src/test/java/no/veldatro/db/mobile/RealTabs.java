/*
 * Three empty Robolectric shadows, listed in ScreensTest's Config. Having no shadow methods, they
 * let the real TabActivity, TabHost and TabSpec code run, while each extends the shadow base of
 * its class's parent.
 */
package no.veldatro.db.mobile;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity and TabHost stand in a bare TabHost for the activity's
 * layout; these empty shadows take their place, so the real classes run on the real layout.
 */
public final class RealTabs {
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
