/*
 * Runs the module install as an Android AsyncTask. The worker first looks for each item's file in
 * the search folders. If the file is absent, it downloads the item's zip from each mirror in turn
 * on a joined helper thread, unzips the single file it holds and passes the result to the archive
 * extractor. Each item lands in the completed or failed list. Progress flows through one shared
 * progress object: the worker and the download thread publish it, and the UI thread draws it and
 * keeps the latest copy in the progress field. The final summary uses that copy, because the
 * worker returns null.
 */
package app.module.download;

import android.graphics.Color;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.bible.ArchiveExtractor;
import app.scan.ExceptionLog;
import app.bible.settings.ModuleSetting;
import app.storage.BibleConfig;
import app.storage.BibleFolderFinder;
import app.scan.AppContext;
import support.lang.text.builder.StringUtils;
import no.veldatro.db.mobile.moduleinstall.ModuleDownloadActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class ModuleDownloader extends AsyncTask<DownloadInstructions, DownloadProgress, DownloadProgress> {
    public static final Logger log = Logger.getLogger(ModuleDownloader.class.getName());
    public ModuleDownloadActivity activity;
    /**
     * Volatile because the cancel click writes it on the UI thread while the worker and the
     * download threads read it.
     */
    public volatile boolean cancelled = false;
    /**
     * Latest progress seen on the UI thread; it stands in for the null result that the worker
     * returns.
     */
    public DownloadProgress progress;

    /**
     * Copies the stream into the target file in chunks of up to 4096 bytes. It publishes progress
     * once more than 50,000 bytes have arrived since the last report. It throws when the cancel
     * flag is set. A partial file is left behind, which the caller deletes on failure.
     */
    public static void downloadToFile(ModuleDownloader task, DownloadProgress progress, InputStream is, File targetFile, int size) throws IOException {
        OutputStream os = new FileOutputStream(targetFile);
        int totalRead;
        try {
            byte[] b = new byte[4096];
            totalRead = 0;
            int subTotal = 0;
            while (true) {
                int readFelt = is.read(b);
                if (readFelt == -1) {
                    break;
                }
                os.write(b, 0, readFelt);
                totalRead += readFelt;
                subTotal += readFelt;
                // report progress roughly every 50 kB
                if (subTotal > 50000) {
                    progress.setPercent(totalRead, size);
                    task.publishProgress(new DownloadProgress[]{progress});
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    subTotal = 0;
                }
                // The flag is checked after each chunk, so a cancel stops the copy within one
                // read.
                if (task.cancelled) {
                    throw new RuntimeException("cancel by user");
                }
            }
        } finally {
            os.close();
        }
        log.info("Wrote " + totalRead + " bytes to " + targetFile);
    }

    @Override
    public void onPostExecute(DownloadProgress p) {
        int i;
        // The worker always returns null, so the snapshot kept by the last progress update is
        // used. If no update has run, nothing is summarized.
        p = p != null ? p : this.progress;
        this.activity.overallProgress.setProgress(1000);
        this.activity.itemProgress.setProgress(1000);
        ModuleDownloadActivity.log.info("######### Success: " + p);
        this.activity.statusText.setText(this.activity.getStringResource(R.string.modulsInstallConsole12));
        this.activity.consoleLines.add(this.activity.getStringResource(R.string.modulsInstallConsole13));
        if (p != null) {
            this.activity.showProgress(p);
            if (p.completed.size() > 0) {
                this.activity.consoleLines.add(this.activity.getStringResource(R.string.modulsInstallConsole14));
                for (ModuleItem completed : (List<ModuleItem>) p.completed) {
                    StringBuilder stringBuilder = StringUtils.builder(" * ");
                    stringBuilder.append(completed.description);
                    this.activity.consoleLines.add(stringBuilder.toString());
                }
            }
            if (p.failed.size() > 0) {
                this.activity.consoleLines.add(this.activity.getStringResource(R.string.modulsInstallConsole15));
                for (ModuleItem failed : (List<ModuleItem>) p.failed) {
                    StringBuilder stringBuilder2 = StringUtils.builder(" * ");
                    stringBuilder2.append(failed.description);
                    this.activity.consoleLines.add(stringBuilder2.toString());
                }
            }
            // Example: 2 completed and 0 failed gives the green first result. 2 completed and 1
            // failed gives the red second result. 0 completed gives the red third result.
            if (p.completed.size() <= 0 || p.failed.size() != 0) {
                if (!(p.completed.size() <= 0 || p.failed.size() <= 0)) {
                    i = R.string.modulsInstallResult2;
                } else {
                    i = R.string.modulsInstallResult3;
                }
                this.activity.resultText.setText(this.activity.getStringResource(i));
                this.activity.resultText.setTextColor(Color.RED);
            } else {
                this.activity.resultText.setText(this.activity.getStringResource(R.string.modulsInstallResult1));
                this.activity.resultText.setTextColor(Color.GREEN);
            }
        }
        if (p != null) {
            this.progress = p;
        }
    }

    @Override
    public void onCancelled(DownloadProgress p) {
        ModuleDownloadActivity.log.info("######### Cancel: " + p);
        if (p != null) {
            this.progress = p;
        }
    }

    @Override
    public DownloadProgress doInBackground(DownloadInstructions... params) {
        DownloadProgress progress = new DownloadProgress();
        for (DownloadInstructions inst : params) {
            progress.total += inst.items.size();
        }
        for (DownloadInstructions inst2 : params) {
            log.info("Processing instructions: " + inst2);
            for (ModuleItem item : (List<ModuleItem>) inst2.items) {
                log.info("Processing item: " + item);
                progress.current = item;
                progress.currentPercent = 0;
                progress.currentInstPercent = 0;
                publishProgress(new DownloadProgress[]{progress});
                publishProgress(new DownloadProgress[]{progress.setPercent(0, 1)});
                String fn = item.fileName;
                File targetFile = null;
                // Tries each search folder in order with the name as given, then in upper case,
                // then in lower case. The first readable match wins; otherwise targetFile ends up
                // null.
                for (File dir : BibleFolderFinder.getSearchPaths()) {
                    targetFile = new File(dir, fn);
                    if (targetFile.exists() && targetFile.canRead()) {
                        break;
                    }
                    targetFile = new File(dir, fn.toUpperCase());
                    if (targetFile.exists() && targetFile.canRead()) {
                        break;
                    }
                    targetFile = new File(dir, fn.toLowerCase());
                    if (targetFile.exists() && targetFile.canRead()) {
                        break;
                    }
                    targetFile = null;
                }
                boolean ok = false;
                // A missing file is downloaded as a zip into the writable folder, and that file
                // name is derived from the item's file name.
                if (targetFile == null) {
                    File tempZipFile = new File(BibleFolderFinder.getWritableDir(), item.getZipName());
                    log.info("INSTR - Downloading to " + tempZipFile);
                    boolean siteFound = false;
                    // Mirrors are tried in configured order, and the loop stops at the first
                    // mirror whose download succeeds and unpacks.
                    for (String site : BibleConfig.mirrorUrls) {
                        log.info("Trying " + site + item.getZipName());
                        String url = site + item.getZipName();
                        // Starts true because the download task only ever clears it.
                        AtomicBoolean success = new AtomicBoolean(true);
                        Thread thread = new Thread(new DownloadTask(this, url, progress, tempZipFile, success));
                        thread.start();
                        boolean downloaded;
                        try {
                            // Joining right away makes each mirror attempt block the worker until
                            // the download thread ends.
                            thread.join();
                            log.info(StringUtils.builder("Returning ").append(success.get()).toString());
                            downloaded = success.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            ExceptionLog.record(e);
                            downloaded = false;
                        }
                        if (!downloaded) {
                            // Status 5 is logged for every mirror whose download fails, and the
                            // partial zip is removed before the next mirror.
                            progress.log.add(new ItemStatus(5, item));
                            if (tempZipFile.exists()) {
                                tempZipFile.delete();
                            }
                            if (this.cancelled) {
                                // After a cancel, the worker stops without touching the remaining
                                // items; the summary then shows the last published progress.
                                return null;
                            }
                            continue;
                        }
                        progress.log.add(new ItemStatus(1, item));
                        File targetFile2 = new File(BibleFolderFinder.getWritableDir(), item.fileName);
                        log.info("Unpacking " + tempZipFile + " to " + targetFile2);
                        int metOk = 1;
                        ZipInputStream zis = null;
                        FileOutputStream os = null;
                        try {
                            zis = new ZipInputStream(new FileInputStream(tempZipFile));
                            ZipEntry ze = zis.getNextEntry();
                            // An empty archive fails the unpack.
                            if (ze == null) {
                                throw new IllegalStateException("foo");
                            }
                            // The single entry must match the item's file name, ignoring case, or
                            // the unpack fails.
                            if (!ze.getName().equalsIgnoreCase(targetFile2.getName())) {
                                throw new IllegalStateException("name mismatch: " + ze.getName() + " vs " + targetFile2.getName());
                            }
                            byte[] buf = new byte[8192];
                            os = new FileOutputStream(targetFile2);
                            while (true) {
                                int l = zis.read(buf);
                                if (l < 0) {
                                    break;
                                }
                                os.write(buf, 0, l);
                            }
                            zis.closeEntry();
                            // the archive must hold exactly one file
                            if (zis.getNextEntry() != null) {
                                throw new IllegalStateException("more than 1 file");
                            }
                        } catch (IOException e3) {
                            log.log(Level.SEVERE, "Exception while unpacking", e3);
                            metOk = 0;
                        } catch (RuntimeException e3) {
                            log.log(Level.SEVERE, "Exception while unpacking", e3);
                            metOk = 0;
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e2) {
                                    log.log(Level.WARNING, "Close failed", e2);
                                }
                            }
                            if (zis != null) {
                                try {
                                    zis.close();
                                } catch (IOException e2) {
                                    log.log(Level.WARNING, "Close failed", e2);
                                }
                            }
                        }
                        // A failed unpack removes the partly written file, so a later run does not
                        // find it as already present.
                        if (metOk == 0 && !targetFile2.delete()) {
                            log.warning(StringUtils.builder("Delete of ").append(targetFile2.getAbsolutePath()).append(" failed").toString());
                        }
                        // The downloaded zip is removed after every unpack attempt, whether or not
                        // it succeeded.
                        if (!tempZipFile.delete()) {
                            log.warning(StringUtils.builder("Delete of ").append(tempZipFile.getAbsolutePath()).append(" failed").toString());
                        }
                        if (metOk == 0) {
                            progress.log.add(new ItemStatus(7, item));
                            // A zip that doesn't unpack is tried again from the next mirror.
                            continue;
                        } else {
                            // A cancel after a good unzip marks the item failed without installing
                            // it, but still ends the mirror loop.
                            ok = !this.cancelled ? unpackModule(targetFile2, progress, item) : false;
                        }
                        siteFound = true;
                        break;
                    }
                    // Reached when every mirror failed either to download or to unpack; status 6
                    // then follows the per-mirror entries.
                    if (!siteFound) {
                        progress.log.add(new ItemStatus(6, item));
                        log.warning("No working download site found for " + item);
                        ok = false;
                    }
                } else {
                    log.info("INSTR - Already downloaded (" + targetFile + ")");
                    progress.log.add(new ItemStatus(2, item));
                    // A file that is already present skips the mirrors and goes straight to
                    // install, with status 2 logged first.
                    ok = unpackModule(targetFile, progress, item);
                }
                ((ok ? progress.completed : progress.failed)).add(item);
                progress.currentPercent = 100;
                progress.currentInstPercent = 100;
                progress.currentPercent = 0;
                progress.currentInstPercent = 0;
                progress.current = null;
                // With current set to null, the update shows the idle item text between items.
                publishProgress(new DownloadProgress[]{progress});
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(DownloadProgress... downloadProgressArr) {
        for (DownloadProgress progress : downloadProgressArr) {
            // The worker only publishes inside the item loop, so total is at least 1 here.
            // Example: 1 of 3 completed gives 33, which sets the overall bar to 330 of the 1000
            // used at the end.
            int percent = (100 * progress.completed.size()) / progress.total;
            this.activity.overallProgress.setProgress(percent * 10);
            // The counter shows the item in progress, capped at the total. Example: 1 of 3
            // completed shows 2 of 3.
            this.activity.counterText.setText(String.format(this.activity.getStringResource(R.string.modulsInstallConsole2), new Object[]{Integer.valueOf(Math.min(progress.total, progress.completed.size() + 1)), Integer.valueOf(progress.total)}));
            this.activity.itemProgress.setProgress((progress.currentPercent + progress.currentInstPercent) / 2);
            if (progress.current != null) {
                this.activity.currentItemText.setText(String.format(this.activity.getStringResource(R.string.modulsInstallConsole3), new Object[]{progress.current.description}));
            } else {
                this.activity.currentItemText.setText(this.activity.getStringResource(R.string.modulsInstallConsole4));
            }
            this.activity.showProgress(progress);
            this.progress = progress;
        }
    }

    /**
     * Installs one module file through the archive extractor, using the stored user name and
     * password as credentials. It returns true and logs status 8 when the extractor returns 0. It
     * logs status 7 and returns false on any other code or on an I/O error.
     */
    public final boolean unpackModule(File tmp, DownloadProgress progress, ModuleItem item) {
        try {
            String target;
            ModuleSetting moduleSetting = ModuleSetting.MODULS_USERNAME;
            // A missing stored value is replaced by an empty string before encoding.
            if (moduleSetting.getStringValue() == null) {
                target = "";
            } else {
                target = moduleSetting.getStringValue();
            }
            ModuleSetting moduleSetting2 = ModuleSetting.MODULS_PASSWORD;
            String value2 = moduleSetting2.getStringValue() != null ? moduleSetting2.getStringValue() : "";
            // Only the user name is upper-cased before encoding; the password keeps its case.
            target = AppContext.encode(target.toUpperCase());
            value2 = AppContext.encode(value2);
            File destDir = BibleFolderFinder.getWritableDir();
            ArchiveExtractor extractor = new ArchiveExtractor();
            int rval = extractor.extract(tmp.getAbsolutePath(), destDir.getAbsolutePath(), target, value2, new ProgressReport(this, progress, item));
            if (rval == 0) {
                progress.log.add(new ItemStatus(8, item));
                return true;
            }
            // The message goes to the front of the recent-exception list, so the newest error is
            // listed first.
            String msg = String.format("ERROR occured during extraction of data.  %d: %s", new Object[]{Integer.valueOf(rval), extractor.errorMessage});
            log.severe(msg);
            ExceptionLog.recentExceptions.add(0, msg);
            progress.log.add(new ItemStatus(7, item));
            return false;
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Exception during installation", ex);
            progress.log.add(new ItemStatus(7, item));
            ExceptionLog.record(ex);
            return false;
        }
    }

    public ModuleDownloader(ModuleDownloadActivity p) {
        this.activity = p;
    }

    /**
     * Gives code outside this class a way to call the protected publishProgress for a running
     * task.
     */
    public static void publish(ModuleDownloader w, DownloadProgress[] progresses) {
        w.publishProgress(progresses);
    }
}
