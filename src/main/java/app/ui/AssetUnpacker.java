/*
 * Copies bundled Android assets into files under an app directory, and lists the assets under
 * appdata with their sizes. unpackAsset decides from size and modification time whether a copy is
 * needed, then streams the asset through copyStream, which stamps the output with the given date
 * so a later unpackAsset with the same date and size finds nothing to redo.
 */
package app.ui;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AssetUnpacker {

    public static Logger log = Logger.getLogger(AssetUnpacker.class.getName());

    /**
     * The copy is skipped only when the file exists and neither check finds a mismatch. Passing -1
     * for apkSize or apkDate turns that check off.
     */
    public static void unpackAsset(AssetManager assetManager, 
            String assetName, 
            String filename,
            long apkDate,
            long apkSize,
            File appDir)
    {
        File f = new File(appDir, filename);
        boolean abort = false;
        if (f.exists()) 
        {
            // The size check wins: a 100-byte file against an apkSize of 120 is overwritten
            // whatever its date.
            if (apkSize != -1 && f.length() != apkSize)
            {
                log.info("File " + f.getAbsolutePath() + " filesize mismatch, fs=" + f.length() + ", extapk=" + apkSize + ", overwriting.");
            }
            else if (apkDate != -1 && f.lastModified() < apkDate)
            {
                // Reached only when the size matches or is unchecked; only a file older than
                // apkDate counts as a mismatch, a newer one is kept.
                log.info("File " + f.getAbsolutePath() + " date mismatch, fs=" + f.lastModified() + ", extapk=" + apkDate + ", overwriting.");
            }
            else
            {
                abort = true;
            }
        }
        if (abort) return;

        InputStream inputStream = null;   
        try 
        {
            log.info("Unpacking from APK: " + assetName);

            inputStream = assetManager.open(assetName);

            // copyStream overwrites f from the start and closes inputStream when it is done.
            copyStream(inputStream, f, apkDate);
        }
        catch (IOException e) 
        {
            log.severe("Could not unpack from APK: " + assetName);
            // Any IOException becomes an unchecked RuntimeException carrying the target filename
            // and the cause's text, so callers need no throws clause.
            throw new RuntimeException("Could not unpack file to storage " + filename + ": " + e);
        }
        finally 
        {
            try 
            {
                if (inputStream != null)
                    inputStream.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the assets in "appdata" with their sizes. The size is taken from the asset
     * descriptor; if the asset is compressed it is counted by reading the whole asset.
     */
    public static List listAssets(AssetManager assetManager)
            throws IOException {
        ArrayList assets = new ArrayList();
        String[] entries = assetManager.list("appdata");
        if (entries != null) 
        {
            for (int i = 0; i < entries.length; i++) 
            {
                // assetName is the path inside the asset tree and is used for opening; nameOnFs is
                // the bare entry name.
                String assetName = "appdata" + File.separator + entries[i];
                String nameOnFs = entries[i];

                long declaredLength = 0;
                AssetFileDescriptor fd = null;
                try 
                {
                    // openFd gives the stored length without reading the data, but it fails for
                    // compressed assets.
                    fd = assetManager.openFd(assetName);
                    declaredLength = fd.getDeclaredLength();
                }
                catch (IOException e) 
                {
                    // if compressed:
                    if (e.toString().contains("it is probably compressed"))
                    {
                        // Compressed assets are recognised only by the message text checked above;
                        // their size is found by reading the whole stream and summing the byte
                        // counts read.
                        byte[] buffer = new byte[4096];
                        long accumulated = 0;
                        InputStream is = assetManager.open(assetName);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        int b;
                        while ((b = bis.read(buffer)) != -1)
                        {
                            accumulated += b;
                        }
                        bis.close();
                        declaredLength = accumulated;
                        log.severe("Could not determine size of " + assetName + ", counted " + accumulated);
                    }
                    else
                    {
                        log.warning("Failed to open " + assetName + ": " + e);
                        // Any other open failure stops the whole listing and propagates to the
                        // caller.
                        throw e;
                    }
                }
                finally
                {
                    // This close also runs when the exception above is rethrown.
                    if (fd != null)
                        fd.close();
                }

                assets.add(new AssetEntry(assetName, nameOnFs, declaredLength));
            }
        }
        return assets;
    }

    public static void copyStream(InputStream inputStream, File outFile, long apkDate) throws IOException {
        FileOutputStream fileOutputStream = null;
        try 
        {
            byte[] buffer = new byte[8192];
            int len;
            fileOutputStream = new FileOutputStream(outFile);
            // Loops until read returns 0 or -1, writing each chunk of up to 8192 bytes as it
            // arrives.
            while ((len = inputStream.read(buffer)) > 0) 
            {
                fileOutputStream.write(buffer, 0, len);
            }
        }
        finally 
        {
            if (inputStream != null)
                inputStream.close();

            try 
            {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        // Setting the time to apkDate lets the file pass unpackAsset's date check the next time.
        if (apkDate != -1)
            outFile.setLastModified(apkDate);
    }
}
