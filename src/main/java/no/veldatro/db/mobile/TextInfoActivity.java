/*
 * Shows the text of a module chosen by the "id" intent extra, titled with the "name" extra: an
 * indexed module with an existing backup file shows that file's contents, and otherwise the
 * module's label is shown.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import app.scan.AppContext;

import app.module.index.ModuleRecord;
import app.module.index.IndexedModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class TextInfoActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* create the controls */
        this.setContentView(R.layout.textinfo);
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle(this.getIntent().getStringExtra("name"));

        final EditText body = (EditText) findViewById(R.id.textinfoText);

        boolean found = false;

        // Only an IndexedModule whose backupFile exists is read from disk; any other record skips
        // straight to the label fallback.
        final ModuleRecord r = AppContext.findModule(this.getIntent().getStringExtra("id"), true, true);
        if ((r != null) && (r instanceof IndexedModule)) {
            final IndexedModule im = (IndexedModule) r;
            if ((im.backupFile != null) && im.backupFile.exists()) {
                /* read from local file */

                final File f = im.backupFile;

                final StringBuilder sb = new StringBuilder();
                FileInputStream istream = null;

                BufferedReader reader = null;
                String s = null;

                try {
                    istream = new FileInputStream(f);
                    // ISO-8859-1 maps every byte to one character, so no byte sequence makes
                    // decoding fail; readLine strips line ends, which are restored as newlines.
                    reader = new BufferedReader(new InputStreamReader(istream, "iso-8859-1"));

                    String readLine;
                    while ((readLine = reader.readLine()) != null) {
                        sb.append(readLine);
                        sb.append("\n");
                    }
                    s = sb.toString();

                } catch (final IOException e) {
                } finally {
                    try {
                        if (reader != null) {
                            // Closing the reader also closes the wrapped file stream.
                            reader.close();
                        }
                    } catch (final IOException e) {
                    }
                }
                if (s != null) {
                    body.setText(s);
                    found = true;
                }

            }
        }
        // An id the lookup cannot find leaves the body empty.
        if (!found && r != null) {
            // Reached when the file is missing or unreadable, or when the record is not an
            // IndexedModule.
            body.setText(r.label);
        }
    }
}
