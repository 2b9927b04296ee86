/*
 * Builds a diagnostic report shown in a text view: onStart loads an HTML template string resource
 * and replaces each %-prefixed placeholder with device, build, storage, locale and app-state
 * values. The module-buffer, config, reference and underline sections come from static status
 * strings held by those classes, and the current module settings and recently logged exceptions
 * are added after. The resulting HTML is rendered with Html.fromHtml into the infoEditText view.
 * describePaths is a separate static helper that collects a folder scan of several system and app
 * locations into one string.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import app.storage.BibleConfig;
import app.storage.BibleFolderFinder;
import app.storage.ModuleBufferCache;
import app.bible.index.ReferenceCacheImpl;
import app.ui.FinishClickListener;
import app.ui.SysinfoSendClickListener;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;
import app.bible.settings.UnderlineStore;
import app.scan.FolderScanner;
import app.scan.ExceptionLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Activity that displays system information
 * 
 */
public class SysinfoActivity extends Activity {

    public TextView infoView;

    public static Logger logger = Logger.getLogger(SysinfoActivity.class.getName());

    /**
     * Describe various system paths - to locate files and folders
     */
    public static String describePaths(SysinfoActivity sysinfoActivity) {

        // The scanner writes its output into this builder, so the string returned below holds
        // every scan in call order.
        StringBuilder sb = new StringBuilder();
        FolderScanner scanner = new FolderScanner(sb);

        scanner.scanPath("/");

        // Each search path is scanned, followed by the writable dir and the standard data,
        // external and app-specific folders.
        File[] paths = BibleFolderFinder.getSearchPaths();

        for (File file : paths) {
            scanner.scanPath(file.getAbsolutePath());
        }

        scanner.scanPath(BibleFolderFinder.getWritableDir().getAbsolutePath());
        scanner.scanPath(Environment.getDataDirectory().getAbsolutePath());
        scanner.scanPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        scanner.scanPath(sysinfoActivity.getFilesDir().getAbsolutePath());
        scanner.scanPath(sysinfoActivity.getExternalFilesDir(null).getAbsolutePath());

        return sb.toString();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* create the controls */
        this.setContentView(R.layout.sysinfo);
    }

    @Override
    public void onStart() {
        // Listeners and the report are rebuilt every time the activity starts, so the report
        // reflects state at that moment rather than at creation.
        super.onStart();

        ((Button) findViewById(R.id.buttonSysinfoClose)).setOnClickListener(new FinishClickListener(this));

        ((Button) findViewById(R.id.buttonSysinfoSend)).setOnClickListener(new SysinfoSendClickListener(this));

        // The template holds placeholders such as %VER and %STATDATA; any placeholder not handled
        // below stays in the text unchanged.
        final String template = getApplicationContext().getResources().getString(R.string.sysinfo_text);

        final ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final PackageManager packageManager = getPackageManager();

        PackageInfo info = null;

        // If the package lookup fails, info stays null and the three package-derived placeholders
        // become empty strings.
        try {
            info = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String compiledDate = "";
        try {
            // The build time is the modification time of the classes.dex entry inside the
            // installed APK; any failure, including a missing entry, falls into the catch below
            // and shows ?.
            ApplicationInfo apinfo = getPackageManager().getApplicationInfo(this.getPackageName(), 0);

            ZipFile zf = new ZipFile(apinfo.sourceDir);

            long time;
            try {
                time = zf.getEntry("classes.dex").getTime();
            } finally {
                // Closed in finally so the APK zip is released even if reading the entry throws.
                zf.close();
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The time is formatted in the CET zone, not the device zone, so the shown build time
            // is the same on every device.
            format.setTimeZone(TimeZone.getTimeZone("CET"));

            compiledDate = format.format(new Date(time));
        } catch (Exception e) {
            logger.warning("Could not process classes.dex: " + e);
            compiledDate = "?";
        }

        // replaceAll treats each placeholder as a regular expression; none of them contains
        // metacharacters and none is a prefix of another, so the order of these calls does not
        // change the result.
        String s = template.replaceAll("%APPNAME", "DataBibelen Mobile");
        s = s.replaceAll("%VER", "DataBibelen Mobile v" + BibleConfig.getAppVersion(this));
        s = s.replaceAll("%VPACK", info == null ? "" : info.packageName);
        s = s.replaceAll("%VCODE", info == null ? "" : String.valueOf(info.versionCode));
        s = s.replaceAll("%VNAME", info == null ? "" : info.versionName);
        s = s.replaceAll("%COMP", compiledDate);
        s = s.replaceAll("%HWVER", Build.MODEL);
        s = s.replaceAll("%HWOS", Build.DISPLAY + ", " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");

        // Masking keeps only the size bits of screenLayout; for example a large screen yields
        // SCREENLAYOUT_SIZE_LARGE, which maps to "large".
        int layoutsize = getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String screenSizeName = null;
        switch (layoutsize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeName = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSizeName = "undefined";
                break;
            default:
                // A size value the switch does not name is shown as its raw number.
                screenSizeName = "" + layoutsize;
        }
        s = s.replaceAll("%SCRTYPE", screenSizeName);
        s = s.replaceAll("%DENSITY", displayMetrics.density + " (" + displayMetrics.xdpi + " x " + displayMetrics.ydpi
                + " dpi)");
        s = s.replaceAll("%DIMENSION", displayMetrics.widthPixels + " x " + displayMetrics.heightPixels);
        s = s.replaceAll("%FOLDERROOT", "" + Environment.getRootDirectory());
        s = s.replaceAll("%FOLDERFILES", "" + getBaseContext().getFilesDir());
        s = s.replaceAll("%FOLDEREXT", "" + Environment.getExternalStorageDirectory());
        s = s.replaceAll("%APPEXT", "" + getExternalFilesDir(null));
        s = s.replaceAll("%APPCLASS", appInfo.className == null ? "" : appInfo.className);
        s = s.replaceAll("%APPSDK", String.valueOf(appInfo.targetSdkVersion));

        // Figures come from the data partition; getBlockCountLong counts all blocks,
        // getAvailableBlocksLong only those available to applications.
        final StatFs statData = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        long biTotalData = statData.getBlockCountLong();
        // Multiplying before dividing by 1048576 keeps the MB value exact to the floor; with
        // 4096-byte blocks and 1,000,000 blocks, 4,096,000,000 / 1,048,576 gives 3906 MB. Longs
        // hold the byte product without overflow.
        long biSizeData = statData.getBlockSizeLong() * biTotalData / 1048576;

        long szAvailableData = statData.getAvailableBlocksLong();
        long szAvailableDataMb = statData.getBlockSizeLong() * szAvailableData / 1048576;

        s = s.replaceAll("%STATDATA", szAvailableDataMb + " MB" + " of " + biSizeData + " MB");

        // The same calculation is repeated for external storage.
        final StatFs statExt = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        long biTotalExt = statExt.getBlockCountLong();
        long biSizeExt = statExt.getBlockSizeLong() * biTotalExt / 1048576;

        long szAvailableExt = statExt.getAvailableBlocksLong();
        long szAvailableExtMb = statExt.getBlockSizeLong() * szAvailableExt / 1048576;

        s = s.replaceAll("%STATEXT", szAvailableExtMb + " MB" + " of " + biSizeExt + " MB");

        /* add locale */
        s = s.replaceAll("%REGION", System.getProperty("user.language") + "-" + System.getProperty("user.region"));

        /* Add status information for bible files */
        final StringBuffer bfStatus = new StringBuffer();

        // Each section heading is always appended; a status line follows only when its string is
        // non-null and non-empty, each ending in two breaks.
        bfStatus.append("<b>Module buffer</b><br>");
        if ((ModuleBufferCache.loadStatus != null) && ModuleBufferCache.loadStatus.length() > 0) {
            bfStatus.append(ModuleBufferCache.loadStatus).append("<br><br>");
        }
        if ((ModuleBufferCache.saveStatus != null) && ModuleBufferCache.saveStatus.length() > 0) {
            bfStatus.append(ModuleBufferCache.saveStatus).append("<br><br>");
        }

        bfStatus.append("<b>Config</b><br>");
        if ((AppSettings.loadStatus != null) && AppSettings.loadStatus.length() > 0) {
            bfStatus.append(AppSettings.loadStatus).append("<br><br>");
        }
        if ((AppSettings.saveStatus != null) && AppSettings.saveStatus.length() > 0) {
            bfStatus.append(AppSettings.saveStatus).append("<br><br>");
        }

        bfStatus.append("<b>References</b><br>");
        if ((ReferenceCacheImpl.loadStatus != null) && ReferenceCacheImpl.loadStatus.length() > 0) {
            bfStatus.append(ReferenceCacheImpl.loadStatus).append("<br><br>");
        }
        // For references the last error is shown as well as the load status.
        if ((ReferenceCacheImpl.lastError != null) && ReferenceCacheImpl.lastError.length() > 0) {
            bfStatus.append(ReferenceCacheImpl.lastError).append("<br><br>");
        }

        bfStatus.append("<b>Underlines</b><br>");
        if ((UnderlineStore.status != null) && UnderlineStore.status.length() > 0) {
            bfStatus.append(UnderlineStore.status).append("<br><br>");
        }

        bfStatus.append("<b>Paths</b><br>");

        // These are the same search paths describePaths scans, listed here as bullet lines.
        File[] paths = BibleFolderFinder.getSearchPaths();

        for (File file : paths) {
            bfStatus.append("* ").append(file.getAbsolutePath()).append("<br>");
        }

        bfStatus.append("<b>Writable path</b><br>");

        bfStatus.append(BibleFolderFinder.getWritableDir().getAbsolutePath()).append("<br><br>");

        // The status block is HTML, so it uses <br> tags rather than newlines.
        s = s.replaceAll("%DATAFILES", bfStatus.toString());

        /* Add settings */
        final StringBuilder sbs = new StringBuilder()
                .append("Module:")
                .append(ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue() != null ? ModuleSetting.MODULES_TEXT_SELECTED.getModuleValue()
                        .getUpperFileName() : "-").append("<br/>\n").append("XrefModule:")
                .append(ModuleSetting.MODULES_XREF_SELECTED.getModuleValue() != null ? ModuleSetting.MODULES_XREF_SELECTED.getModuleValue().getUpperFileName() : "-")
                .append("<br/>\n").append("DefBible:")
                .append(ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue() != null ? ModuleSetting.MODULES_BIBLE_DEFAULT.getModuleValue()
                        .getUpperFileName() : "-").append("<br/>\n").append("StartBibleDefault:")
                .append(ModuleSetting.ALWAYS_START_WITH_BIBLE.getBooleanValue()).append("<br/>\n").append("TextSize:")
                .append(ModuleSetting.TEXT_SIZE.getStringValue()).append("%" + "<br/>\n").append("ExtraDir:")
                .append(ModuleSetting.MODULES_EXTRA_DIRECTORY.getStringValue()).append("<br/>\n").append("DevotionalModule:")
                .append(ModuleSetting.DEVOTIONAL_MODULE.getModuleValue() != null ? ModuleSetting.DEVOTIONAL_MODULE.getModuleValue().getUpperFileName() : "-")
                .append("<br/>\n").append("Font:").append(ModuleSetting.FONT_FACE.getStringValue()).append("<br/>\n").append("Color:")
                .append(ModuleSetting.COLOR_SETUP.getColors().toString()).append("<br/>\n").append("LocaleOverride:")
                .append(ModuleSetting.LOCALE_OVERRIDE.getStringValue()).append("<br/>\n");

        // Each setting line ends in <br/>, so it shows on its own line; a module setting with no
        // module shows "-" instead of a file name.
        s = s.replaceAll("%SETTINGS", sbs.toString());

        // Each logged entry is written by toString; when it is an Exception its stack frames
        // follow, each prefixed by two spaces.
        final StringBuilder sbx = new StringBuilder();
        sbx.append("Exceptions:\n\n");

        for (final Object entry : ExceptionLog.recentExceptions) {
            sbx.append(entry.toString());
            if (entry instanceof Exception) {
                final Exception e = (Exception) entry;
                for (final StackTraceElement i : e.getStackTrace()) {
                    sbx.append("  ").append(i.toString());
                }
            }
        }

        // Html.fromHtml treats these plain newlines as whitespace, so only <br> tags break lines
        // in the rendered text.
        s = new StringBuilder().append(s).append("\n\n").append(sbx.toString()).toString();

        setTitle(R.string.sysinfo_title);

        Spanned body = Html.fromHtml(s);

        // infoView is assigned only here, so it stays null until the activity has first started.
        infoView = (TextView) findViewById(R.id.infoEditText);
        infoView.setText(body);

    }
}
