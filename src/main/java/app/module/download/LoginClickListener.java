/*
 * Handles the login button. If the decoder gives a positive value for the typed user name and
 * password, it stores both in module settings, saves the settings and opens the download screen.
 * Otherwise it waits five seconds and then shows the error view.
 */
package app.module.download;

import android.content.Intent;
import android.view.View;

import app.bible.CodeDecoder;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import no.veldatro.db.mobile.moduleinstall.ModuleDownloadActivity;
import no.veldatro.db.mobile.moduleinstall.ModulePasswordInputActivity;

public class LoginClickListener implements View.OnClickListener {
    public final ModulePasswordInputActivity activity;

    public LoginClickListener(ModulePasswordInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CharSequence uname = this.activity.usernameField.getText();
        CharSequence pword = this.activity.passwordField.getText();
        // The pair is accepted only for a result above zero; zero or a negative value counts as a
        // failed login.
        if (new CodeDecoder().decode(uname.toString(), pword.toString()) > 0L) {
            ModuleSetting.MODULS_USERNAME.value = uname.toString();
            ModuleSetting.MODULS_PASSWORD.value = pword.toString();
            // The settings are saved before the download screen starts because the install step
            // reads both values from module settings.
            AppSettings.save(this.activity.getBaseContext());
            this.activity.startActivity(new Intent(this.activity, ModuleDownloadActivity.class));
            return;
        }
        // slow down repeated failed attempts
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        this.activity.errorView.setVisibility(View.VISIBLE);
    }
}
