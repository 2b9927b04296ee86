/*
 * Unpacks every entry of one archive file into a destination directory. extract first checks a
 * fixed header against the archive's length and its upper-cased file name, then loops over
 * entries, each holding a token, packed time and date fields, a marker, a name and a payload
 * length. Each payload is read in chunks that are XOR-chained and must start with a two-byte
 * check. Written files with certain extensions get the license name and key stamped at fixed
 * offsets, and publishUpdates reports progress once the read position passes 100,000 bytes.
 */
package app.bible;

import app.module.download.DownloadProgress;
import app.module.download.ModuleDownloader;
import app.module.download.ProgressReport;
import app.text.io.BinaryReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ArchiveExtractor {
    public static Logger logger = Logger.getLogger(ArchiveExtractor.class.getName());
   
    /**
     * Set by extract, cut to at most 60 characters; it is stamped into tagged files one byte per
     * character.
     */
    public String licenseName;
    /**
     * Set by extract, cut to at most 16 characters and stamped at offset 1760 of tagged files.
     */
    public String licenseKey;
    /**
     * Set only when a chunk check fails (result 3); extract never clears it.
     */
    public String errorMessage = null;

    public ArchiveExtractor() {
    }

    /**
     * Returns 0 when the loop ends. Returns 2 on a header length mismatch, 6 on a name check
     * mismatch, 5 for a name over 100 bytes, 4 on a header checksum mismatch, 7 for a bad entry
     * token, and 3 for a chunk check failure.
     */
    public int extract(String srcArc, String destDir, String licenseName,
            String licenseKey, ProgressReport ktask)
        throws IOException
    {
        File fileArc = new File(srcArc);

        long totLenArc = fileArc.length();
        // Only the low 15 bits of the file length are compared, e.g. a 70000-byte archive expects
        // 70000 & 0x7FFF = 4464.
        long hdrLenArc = totLenArc&0x7FFF;

        BinaryReader binf = new BinaryReader();

        // read header
        binf.open(srcArc);

        // A null name or key throws NullPointerException at length().
        this.licenseName = licenseName;
        if (this.licenseName.length() > 60) {
            this.licenseName = this.licenseName.substring(0,60);
        }
        this.licenseKey = licenseKey;
        if (this.licenseKey.length() > 16) {
            this.licenseKey = this.licenseKey.substring(0,16);
        }


        // The header fields are read in a fixed order, since each read advances the position.
        binf.readIntLE(); // checksum (not used)...
        int hdrLenExpected = binf.readUnsignedShortLE();
        // Its high byte seeds each entry's XOR chain, and the whole value enters the header
        // checksum.
        int headerLenOffs = binf.readUnsignedShortLE();

        if (hdrLenExpected != hdrLenArc) {
            binf.raf.close();
            return 2;
        }

        int arcNameCheck = binf.readUnsignedShortLE();
        int arcChecksum = binf.readUnsignedShortLE(); // tag against header

        String fileArcName = null;
        // The check covers only the part after the last separator, so renaming the archive makes
        // extraction fail with 6.
        int lastIndexSep = srcArc.lastIndexOf(File.separatorChar);
        if (lastIndexSep == -1) {
            fileArcName = srcArc.toUpperCase();
        } else {
            fileArcName = srcArc.substring(lastIndexSep+1).toUpperCase();
        }

        int checkval = 0;

        // Positions 0, 3, 6… add the char, positions 1, 4… add half of it, and positions 2, 5… add
        // (ch<<1)/2, which equals the char, e.g. "AB" gives 65 + 33 = 98.
        for (int i = 0, len = fileArcName.length(); i < len; i++) {
            char ch = Character.toUpperCase(fileArcName.charAt(i));

            switch (i%3) {
                case 0:
                    checkval += ch;
                    break;

                case 1:
                    checkval += ch>>1;
                    break;

                case 2:
                    checkval += (ch<<1)/2;
                    break;
            }
        }
        
        // The sum is narrowed to short, which leaves sums below 32768 unchanged, so a stored 98
        // matches "AB".
        if (arcNameCheck != (short)checkval) {
            binf.raf.close();
            return 6;
        }

        binf.readIntLE(); // tail checksum (not used)
        int arcNameLen = binf.readUnsignedShortLE();
        // The length is capped before the buffer is allocated.
        if (arcNameLen > 100) {
            binf.raf.close();
            return 5;
        }
        byte arcName[] = new byte[arcNameLen];
        binf.readBytes(arcName);
        String textname = new String(arcName, "iso-8859-1");

        // Example: arcNameCheck 98, headerLenOffs 0 and length 4464 give (98^68^0xff) = 217, then
        // 217 + 4464 = 4681, so the stored checksum must be 4681.
        boolean validheader =
            (arcChecksum ==
             (short)(0x7FFF & ((arcNameCheck^68^0xff) + headerLenOffs +
                     hdrLenArc)));

        logger.info("Extract Textname = " + textname);
        if (!validheader) {
            binf.raf.close();
            return 4;
        }

        // validheader is not changed inside the loop, so it ends only through a break, a return or
        // a thrown exception.
        while (validheader) { // extract loop continues as long as there are still files to be unpacked
            boolean writeFile;

            int token = binf.readUnsignedShortLE();//token
            // All 15 low bits of the token must be set, otherwise the result is 7.
            if ((token & 0x7fff) != 0x7fff) {
                binf.raf.close();
                return 7;
            }

            //token 2
            int time_date = binf.readUnsignedShortLE();

            // token 3
            int date_ymd = binf.readUnsignedShortLE();

            // entry marker
            int entryMagic = binf.readUnsignedShortLE();

            // length of file name to follow
            int fnLen = binf.readUnsignedShortLE();

            if (fnLen == -1) { // EOF in unpackfile table
                break;
            }

            byte fn[] = new byte[fnLen];
            binf.readBytes(fn);

            // file name
            String fileName = new String(fn, "iso-8859-1");

            writeFile = true;

            // Example: time_date 0x6B4A gives two-second units 10, minute 26 and hour 13, so the
            // time is 13:26:20. date_ymd holds the day in bits 0–4, the month in bits 5–8 and
            // years since 1980 above those.
            int hourMinute = time_date>>5;
            int date = date_ymd>>5;

            int day = date_ymd&0x1f;
            int year = ((date>>4)&0x7f)+1980;
            int twoSeconds = time_date&0x1f;
            int minute = hourMinute&0x3f;
            int hour = (hourMinute>>6)&0x1f;

            //Date
            Calendar cal = Calendar.getInstance();
            // The seconds field is doubled from its two-second units.
            cal.set(year, (date&0x0F)-1, day, hour, minute, twoSeconds*2);
            // Clearing milliseconds gives the file timestamp a whole second.
            cal.set(Calendar.MILLISECOND, 0);
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date decodeDate = cal.getTime();

            // A different marker ends extraction with result 0, after the entry's name has been
            // read.
            if (entryMagic != 0x4FAE) {
                break;
            }
            logger.info("file: " + fileName);
            // This entry is still read through and checked so the archive position stays correct,
            // but nothing is written.
            if (fileName.toLowerCase().equals("db4java.jar")) {
                logger.warning("Skipping " + fileName + ", not unpackable from db4java itself");
                writeFile = false;
            }

            File fileout;
            DataOutputStream fos;

            byte savbuf[] = new byte[1100];
            // The chain restarts for each entry, e.g. headerLenOffs 0x1234 gives 0x12 ^ 0xAA =
            // 0xB8.
            int xor = (headerLenOffs>>8)^0xAA;

            long lentoken = binf.readIntLE();

            fileout = new File(new File(destDir), fileName);

            // A name that resolves outside the canonical destination, such as "../x", aborts with
            // IOException before any file is created.
            File baseDir = new File(new File(destDir), ".").getCanonicalFile();
            if (!isInside(baseDir, fileout)) {
                binf.raf.close();
                throw new IOException("Entry outside target directory: " + fileName);
            }

            if (fileout.getParentFile() != null
                    && !fileout.getParentFile().exists()) {
                if (fileout.getParentFile().mkdirs()) {
                    logger.info("Created " + fileout.getParentFile());
                }
            }

            if (fileout.exists()) {
                long lastModified = fileout.lastModified();
                                
                long lastmodDelta =
                    (lastModified-(lastModified%1000))-decodeDate.getTime();
                if (lastmodDelta/(1000*3600) <= 12
                       && lastmodDelta/(1000*3600) >= -12)
                {
                    lastmodDelta = lastmodDelta%(1000*3600);
                }
            }
            
            fos = null;
            if (writeFile) {
                try {
                    // An open failure closes the archive and is rethrown unchecked.
                    fos = new DataOutputStream(new FileOutputStream(fileout));
                } catch(IOException ex) {
                    binf.raf.close();
                    throw new RuntimeException("faild to write " + fileout, ex);
                }
            }
            // Each chunk carries up to 1022 payload bytes behind 2 check bytes, e.g. 2500 bytes
            // are read as raw blocks of 1024, 1024 and 458.
            while(lentoken > 0) {
                int len = (int)Math.min(lentoken, 1022L);

                try {
                    binf.raf.readFully(savbuf, 0, len+2);
                } catch (IOException ex) {
                    // A truncated archive leaves no partial output behind.
                    if (fos != null) {
                        fos.close();
                        fileout.delete();
                    }
                    binf.raf.close();
                    throw ex;
                }

                int xor2;

                // Each byte is XORed with the previous raw byte, and the chain carries across
                // chunks, e.g. key 0xB8 and raw 0x92 decode to 0x2A ('*'), and 0x92 becomes the
                // next key.
                for (int i = 0; i < (len+2); i++) {
                    xor2 = savbuf[i]&0xff;
                    savbuf[i] = (byte)(xor ^ savbuf[i]);
                    xor = xor2;
                }

                lentoken -= len;

                // Each decoded chunk must begin with "*K". On failure the partly written file is
                // deleted and the result is 3.
                if (savbuf[0] != '*' || savbuf[1] != 'K') {
                    if (fos != null) {
                        fos.close();
                        fileout.delete();
                    }
                    errorMessage = String.format("CRC check failed for file %s", fileName);
                    binf.raf.close();
                    return 3;
                }

                if (fos != null) {
                    // Only the payload after the two check bytes is written.
                    fos.write(savbuf, 2, len);
                }
            }

            if (fos != null) {
                fos.close();

                int getdot = fileout.toString().lastIndexOf('.');
                String ext = getdot == -1 ? null : fileout.toString().substring(getdot).toLowerCase();

                if (ext != null && (".dat".equals(ext)
                      || ".kxm".equals(ext) || ".gml".equals(ext))) {

                    // Tagging happens only when the little-endian 16-bit value at 1792 is 1. It
                    // then writes a zero, a 3-byte marker, the name and a zero from 1696, and the
                    // key at 1760.
                    RandomAccessFile tags = new RandomAccessFile(fileout, "rw");
                    try {
                        tags.seek(1792);

                        int magic = tags.readByte()&0xff;
                        magic |= (tags.readByte()&0xff)<<8;

                        if (magic != 1) {
                            logger.info("KXM/DAT file has incorrect magic: " + magic + ". Not branding license info to file");
                        } else {
                            logger.fine("Tagging GS4 file " + fileout + " with license info");

                            tags.seek(1696);
                            tags.write(0);
                            tags.write(";!$".getBytes("iso-8859-1"));
                            tags.write(this.licenseName.getBytes("iso-8859-1"));
                            tags.write(0);
                            tags.seek(1760);
                            tags.write(this.licenseKey.getBytes("iso-8859-1"));
                        }
                    } catch (IOException ex) {
                        // A file too short for the marker, or a failed write, ends extraction.
                        binf.raf.close();
                        throw ex;
                    } finally {
                        tags.close();
                    }
                }

                // The timestamp is set after tagging, so the tagging writes do not leave a current
                // modification time.
                fileout.setLastModified(decodeDate.getTime());
            }

            if (binf.getPosition() > 100 * 1000) {
                publishUpdates(ktask, binf.getPosition(), totLenArc);
            }
        }
        // Reached only through a break out of the entry loop.
        binf.raf.close();
        return 0;
    }


    /**
     * Appending the separator keeps a base such as "/out" from accepting "/outside/x". baseDir is
     * expected to be canonical already.
     */
    private static boolean isInside(File baseDir, File file) throws IOException {
        String base = baseDir.getPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void publishUpdates(ProgressReport ktask,
                               long current, long total)
    {
        // Math.max avoids dividing by zero, e.g. position 250000 of 1000000 reports 25 percent.
        ktask.progress.currentInstPercent =
            (int)((current*100)/Math.max(1, total));
        ModuleDownloader.publish(ktask.task, new DownloadProgress[]{ktask.progress});
    }

}
