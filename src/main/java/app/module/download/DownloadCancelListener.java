/*
 * Handles the cancel button of the module download screen. It sets the running downloader's cancel
 * flag, restores the Bible view, and returns an install-result intent whose URI marks the outcome
 * as a cancel before closing the screen.
 */
package app.module.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import no.veldatro.db.mobile.MobBibelActivity;
import no.veldatro.db.mobile.moduleinstall.ModuleDownloadActivity;

public class DownloadCancelListener implements View.OnClickListener {
    public final ModuleDownloadActivity activity;

    public DownloadCancelListener(ModuleDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ModuleDownloader w = this.activity.downloader;
        if (w != null) {
            // The download loop checks this flag after every chunk read, so the transfer in
            // progress stops soon after the click.
            w.cancelled = true;
        }
        MobBibelActivity.restoreBibleView();
        Uri uri = Uri.fromParts("moduleunpack2", "unpack", "cancel");
        Intent i = new Intent("org.example.db.mobile.intent.action.MODULE_INSTALL", uri);
        this.activity.setResult(Activity.RESULT_OK, i);
        this.activity.finish();
    }
}
