/*
 * Runnable that makes the activity's Bible view redraw its header when run.
 */
package app.ui;

import no.veldatro.db.mobile.MobBibelActivity;

public class HeaderUpdater implements Runnable {
    public final MobBibelActivity activity;

    public HeaderUpdater(MobBibelActivity activity) {
        this.activity=activity;
    }

    public void run() {
        activity.bibleView.setBibHeader();
    }
}
