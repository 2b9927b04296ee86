/*
 * Bundles the running task, the shared progress and the current item, and is handed to the archive
 * extractor during install.
 */
package app.module.download;

public class ProgressReport {
    public final ModuleDownloader task;
    public final DownloadProgress progress;
    public final ModuleItem item;

    public ProgressReport(ModuleDownloader task, DownloadProgress progress, ModuleItem item) {
        this.task = task;
        this.progress = progress;
        this.item = item;
    }
}
