/*
 * Dialog click handler whose onClick does nothing; the constructor ignores its file explorer
 * argument and keeps no state.
 */
package app.ui;

import android.content.DialogInterface;

import no.veldatro.db.mobile.AndroidFileExplorer;

        public class ExplorerCancelListener implements DialogInterface.OnClickListener {

            public ExplorerCancelListener(AndroidFileExplorer androidFileExplorer) {
            }

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }
