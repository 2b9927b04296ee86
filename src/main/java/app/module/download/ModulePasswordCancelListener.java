/*
 * Closes the module password screen when its cancel button is clicked, without saving anything.
 */
package app.module.download;

import android.view.View;

import no.veldatro.db.mobile.moduleinstall.ModulePasswordInputActivity;

public class ModulePasswordCancelListener implements View.OnClickListener {
    public final ModulePasswordInputActivity activity;

    public ModulePasswordCancelListener(ModulePasswordInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
