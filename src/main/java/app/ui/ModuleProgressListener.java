/*
 * Progress callback that ignores every report; the controller passed in is not kept.
 */
package app.ui;

import app.module.index.ProgressListener;

public class ModuleProgressListener implements ProgressListener {

    public ModuleProgressListener(ModuleController moduleController) {
    }

    @Override public void report(int pos, int total)
    {
    }     
}
