/*
 * Checks that the network is reachable by resolving a fixed public host name on a background
 * thread. It writes TRUE to the first slot of the shared array when at least one address comes
 * back, and FALSE when none do or when any exception is thrown.
 */
package app.module.download;

import java.net.InetAddress;
import java.util.logging.Level;

import no.veldatro.db.mobile.moduleinstall.ModulePasswordInputActivity;

public class InternetCheckTask implements Runnable {
    public final Boolean[] results;

    public InternetCheckTask(ModulePasswordInputActivity activity, Boolean[] results) {
        this.results = results;
    }

    @Override
    public void run() {
        try {
            // A slot written by this thread can be read by the caller once the thread ends.
            if (InetAddress.getAllByName("google.com").length == 0) {
                ModulePasswordInputActivity.log.info("InetCheck failed 1");
                this.results[0] = Boolean.FALSE;
                return;
            }
            ModulePasswordInputActivity.log.log(Level.INFO, "InetCheck success");
            this.results[0] = Boolean.TRUE;
        } catch (Exception ex) {
            ModulePasswordInputActivity.log.log(Level.INFO, "InetCheck failed 2", ex);
            this.results[0] = Boolean.FALSE;
        }
    }
}
