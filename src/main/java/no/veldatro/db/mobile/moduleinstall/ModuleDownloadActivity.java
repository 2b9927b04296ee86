/*
 * Reads the install list from the assets, hands it to ModuleDownloader and turns the download's
 * progress log into console lines. onCreate finds every view first and starts the downloader last,
 * so nothing it reports can reach an unset view. showProgress is then called with a
 * DownloadProgress whose log grows, and shownStatus remembers how much of that log has already
 * been printed.
 */
package no.veldatro.db.mobile.moduleinstall;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.module.download.DownloadCancelListener;
import app.module.download.DownloadInstructions;
import app.module.download.DownloadProgress;
import app.module.download.ItemStatus;
import app.module.download.ModuleDownloader;
import app.module.download.ModuleItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Installs the modules listed in the asset modules.txt (lines "id,file name,description") with
 * ModuleDownloader, showing its progress and a console of what happened to each module.
 */
public class ModuleDownloadActivity extends Activity {
    public static Logger log = Logger.getLogger(ModuleDownloadActivity.class.getName());

    public ModuleDownloader downloader;
    public ProgressBar overallProgress;
    public ProgressBar itemProgress;
    public TextView counterText;
    public TextView currentItemText;
    public TextView statusText;
    public TextView resultText;
    public TextView consoleText;
    /** The console; each line added shows at once. */
    public List<String> consoleLines = new ArrayList<String>() {
        @Override
        public boolean add(String line) {
            // Every add rewrites the whole view from the full list, so consoleText must be found
            // before the first line arrives; addAll and the other bulk methods do not refresh it.
            super.add(line);
            consoleText.setText(TextUtils.join("\n", this));
            return true;
        }
    };
    /** How many entries of the progress log the console shows. */
    int shownStatus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_download);
        setTitle(R.string.modulsInstall_title);
        overallProgress = (ProgressBar) findViewById(R.id.modulsOverallProgress);
        itemProgress = (ProgressBar) findViewById(R.id.modulsItemProgress);
        counterText = (TextView) findViewById(R.id.modulsCounter);
        currentItemText = (TextView) findViewById(R.id.modulsCurrentItem);
        statusText = (TextView) findViewById(R.id.modulsStatus);
        resultText = (TextView) findViewById(R.id.modulsResult);
        consoleText = (TextView) findViewById(R.id.modulsConsole);
        findViewById(R.id.modulsClose).setOnClickListener(new DownloadCancelListener(this));
        statusText.setText(R.string.modulsInstallConsole1);
        DownloadInstructions instr = new DownloadInstructions();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("modules.txt"), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of 3 keeps commas inside the description: "7, NB88.DAT, Bibel, ny"
                // gives id 7, file "NB88.DAT" and description "Bibel, ny".
                String[] f = line.split(",", 3);
                // Lines starting with '#' and lines with fewer than three fields are skipped; a
                // non-numeric id makes parseInt throw.
                if (!line.startsWith("#") && f.length == 3) {
                    instr.items.add(new ModuleItem(Integer.parseInt(f[0].trim()), f[1].trim(), f[2].trim()));
                }
            }
        } catch (IOException e) {
            // A missing or unreadable list aborts onCreate instead of starting an empty download.
            throw new RuntimeException("modules.txt read error", e);
        }
        downloader = new ModuleDownloader(this);
        downloader.execute(instr);
    }

    public String getStringResource(int id) {
        return getResources().getString(id);
    }

    /** Adds a console line for each new entry of the progress log. */
    public void showProgress(DownloadProgress p) {
        String[] lines = getResources().getStringArray(R.array.modulsInstallStatus);
        // n is read once, and entries shownStatus to n-1 are printed: with 5 entries and
        // shownStatus 3, entries 3 and 4 are added and shownStatus ends at 5.
        for (int n = p.log.size(); shownStatus < n; shownStatus++) {
            ItemStatus s = (ItemStatus) p.log.get(shownStatus);
            // The entry's status picks the pattern from the string array, and the module
            // description fills it.
            consoleLines.add(String.format(lines[s.status], s.item.description));
        }
    }
}
