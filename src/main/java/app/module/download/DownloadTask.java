/*
 * Downloads one URL to a target file on its own thread, and reports the result through a shared
 * flag. The caller sets the flag to true before starting and joins the thread. Any non-200 reply,
 * bad size, I/O error or runtime error, including a user cancel raised while copying, clears the
 * flag. A completed copy leaves it set.
 */
package app.module.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import app.scan.ExceptionLog;
import support.lang.text.builder.StringUtils;

public class DownloadTask implements Runnable {
    public final ModuleDownloader owner;
    public final String url;
    public final DownloadProgress progress;
    public final File target;
    public final AtomicBoolean success;

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(true);
            // This limits only the connection setup to 5 seconds.
            conn.setConnectTimeout(5000);
            conn.connect();
            int respcode = conn.getResponseCode();
            if (respcode == HttpURLConnection.HTTP_OK) {
                ModuleDownloader.log.info("Date: " + conn.getHeaderField("Date"));
                ModuleDownloader.log.info("Last Modified: " + conn.getHeaderField("Last-Modified"));
                ModuleDownloader.log.info("ETag: " + conn.getHeaderField("ETag"));
                ModuleDownloader.log.info("Content Length: " + conn.getHeaderField("Content-Length"));
                ModuleDownloader.log.info("Content Type: " + conn.getHeaderField("Content-Type"));
                InputStream is = conn.getInputStream();
                try {
                    // A missing or non-numeric Content-Length makes parseInt throw a
                    // RuntimeException, which the catch below turns into a failure.
                    int size = Integer.parseInt(conn.getHeaderField("Content-Length"));
                    // Only bodies of 1000 to 2,000,000,000 bytes are accepted.
                    if (size < 1000 || size > 2000000000) {
                        throw new IllegalStateException("Invalid size");
                    }
                    ModuleDownloader.downloadToFile(this.owner, this.progress, is, this.target, size);
                    // Returning here keeps the success flag true, and the finally block still
                    // closes the stream.
                    return;
                } finally {
                    is.close();
                }
            }
            ModuleDownloader.log.info("Non-OK return code: " + respcode);
            this.success.set(false);
        } catch (IOException ex) {
            ModuleDownloader.log.log(Level.WARNING, StringUtils.builder("").append(this.url).append(" download failed with ioexception").toString(), ex);
            this.success.set(false);
            ExceptionLog.record(ex);
        } catch (RuntimeException ex2) {
            ModuleDownloader.log.log(Level.WARNING, StringUtils.builder("").append(this.url).append(" download failed with runtimeexception").toString(), ex2);
            this.success.set(false);
            ExceptionLog.record(ex2);
        }
    }

    public DownloadTask(ModuleDownloader owner, String url, DownloadProgress progress, File target, AtomicBoolean success) {
        this.owner = owner;
        this.url = url;
        this.progress = progress;
        this.target = target;
        this.success = success;
    }
}
