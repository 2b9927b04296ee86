/*
 * Holds the progress state that the download worker thread mutates and the UI thread reads during
 * updates. Its lists are synchronized because both threads touch them. The item bar shows the
 * average of the two percent fields.
 */
package app.module.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import support.lang.text.builder.StringUtils;

public class DownloadProgress {
    public int total;
    public ModuleItem current;
    public int currentPercent;
    public int currentInstPercent;
    public List completed;
    public List failed;
    public List log;

    public DownloadProgress() {
        this.total = 0;
        this.completed = Collections.synchronizedList(new ArrayList());
        this.failed = Collections.synchronizedList(new ArrayList());
        this.log = Collections.synchronizedList(new ArrayList());
    }

    public DownloadProgress setPercent(int progress, int filesize) {
        // The long arithmetic avoids int overflow, and the max(1, …) avoids division by zero.
        // Example: 25,000,000 of 100,000,000 bytes gives 2,500,000,000 / 100,000,000 = 25.
        this.currentPercent = (int) ((((long) progress) * 100) / ((long) Math.max(1, filesize)));
        return this;
    }

    @Override
    public String toString() {
        return StringUtils.builder("DownloadProgress{total=").append(this.total).append(", current=").append(this.current).append(", current%=").append(this.currentPercent).append(", currentInst%=").append(this.currentInstPercent).append(", completed=").append(this.completed).append(", failed=").append(this.failed).append('}').toString();
    }
}
