/*
 * Shows the login form for module downloads and a line that appears only when a background check
 * finds the device offline. The check runs on its own thread and writes its answer into the
 * one-slot online array. A Runnable on the main looper polls that slot and changes the view, so
 * the view is only touched from the main thread.
 */
package no.veldatro.db.mobile.moduleinstall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.module.download.InternetCheckTask;
import app.module.download.LoginClickListener;
import app.module.download.ModulePasswordCancelListener;

import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Asks for the user name and unlock code of the modules to download. Login opens the download
 * screen when the code is accepted; while the screen is open, a line tells when the device is
 * offline.
 */
public class ModulePasswordInputActivity extends Activity {
    public static Logger log = Logger.getLogger(ModulePasswordInputActivity.class.getName());

    public EditText usernameField;
    public EditText passwordField;
    public View errorView;
    public View offlineView;
    /** Slot 0 is set by InternetCheckTask: TRUE online, FALSE offline, null while checking. */
    public final Boolean[] online = new Boolean[1];
    /**
     * Bound to the main looper, so the polling below runs where views may be changed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_password);
        setTitle(R.string.modulsPassword_title);
        usernameField = (EditText) findViewById(R.id.modulsUsername);
        passwordField = (EditText) findViewById(R.id.modulsPassword);
        errorView = findViewById(R.id.modulsPasswordError);
        offlineView = findViewById(R.id.modulsOffline);
        findViewById(R.id.modulsLogin).setOnClickListener(new LoginClickListener(this));
        findViewById(R.id.modulsCancel).setOnClickListener(new ModulePasswordCancelListener(this));
        new Thread(new InternetCheckTask(this, online)).start();
        // Polls every 500 ms while the slot is null and stops after the first answer: TRUE hides
        // the offline line, FALSE shows it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (online[0] == null) {
                    handler.postDelayed(this, 500);
                } else {
                    offlineView.setVisibility(online[0] ? View.GONE : View.VISIBLE);
                }
            }
        });
    }
}
