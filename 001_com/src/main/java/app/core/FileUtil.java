/*
 * Static helpers for strings, dates and files: an MD5 hex digest, a null-or-empty test, copying
 * one file, concatenating several files into one, today's date as an integer, and packing files
 * into a zip. The methods share no state and can be called in any order. copyFile and mergeFiles
 * log I/O failures and return normally. The two zip methods delete the source files they pack and
 * signal failure by throwing an Exception.
 */
package app.core;

import android.text.format.DateFormat;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    public static final String KEY_SN = "sn";
    public static final String KEY_URL = "url";
    public static final String KEY_D = "d";
    public static final String KEY_P = "p";
    public static final String KEY_A = "a";
    public static final String KEY_S = "s";
    public static final String KEY_MAX_BOOK = "maxBook";
    public static final boolean ENABLE_FLAG = true;
    public static final int DEFAULT_LIMIT = 5;

    /**
     * 将字符串转化成MD5
     *
     * @return MD5字符串
     */
    public static final String md5(String string) {
        if (string != null) {
            try {
                MessageDigest mdInst = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the digest of non-ASCII text
                // depends on that setting.
                mdInst.update(string.getBytes());
                String md5String = "";
                byte[] md = mdInst.digest();
                StringBuilder sb = new StringBuilder(md.length * 2);
                for (int i = 0; i < md.length; i++) {
                    // %02x keeps leading zeros: byte 0x0a becomes "0a", so the 16 digest bytes
                    // always give 32 lowercase hex characters.
                    sb.append(String.format("%02x", md[i]));
                }
                md5String = sb.toString();
                return md5String;
            } catch (NoSuchAlgorithmException e) {
                return new String("");
            }
        } else {
            // Null input returns an empty string, the same result as a missing MD5 provider.
            return new String("");
        }
    }

    public static boolean isNullOrEmpty(String string) {
        // Null, "", and the literal text "null" in any case (e.g. "NULL") all count as empty; a
        // whitespace-only string does not.
        return string == null || string.equals("") || string.equalsIgnoreCase("null");
    }

    public static void copyFile(File src, File dest) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        FileChannel co;
        FileChannel dco;
        ByteBuffer buffer;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            buffer = ByteBuffer.allocate(512);
            co = fis.getChannel();
            dco = fos.getChannel();
            // Each pass reads up to 512 bytes; flip() limits the buffer to the bytes just read for
            // the write, and clear() resets it for the next read. Errors are only logged, so dest
            // can be left partly written.
            while (true) {
                int len = co.read(buffer);
                if (len == -1) {
                    break;
                }
                buffer.flip();
                dco.write(buffer);
                buffer.clear();
            }
            co.close();
            dco.close();
            fis.close();
            fos.close();
        } catch (FileNotFoundException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            Util.close(fis);
            Util.close(fos);
        }
    }

    /** Writes the files one after another into dest; failures are only logged. */
    public static void mergeFiles(List<File> srcfiles, String dest) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            // The output is opened once, truncating any existing dest. A failure on any source,
            // such as a missing file, ends the loop and leaves the files already appended in dest.
            for (File src : srcfiles) {
                FileInputStream fis = new FileInputStream(src);
                try {
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fis.close();
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    public static int getCurrDate() {
        // yyyyMMdd gives eight digits, year then month then day, so a later day parses to a larger
        // int.
        String filename = DateFormat.format("yyyyMMdd", new Date()).toString();
        return Integer.parseInt(filename);
    }

    public static void zipFiles(List<File> srcfiles, String zipfiles)
            throws Exception {
        boolean isNeedDeleteFile = false;
        File zipfile = new File(zipfiles);
        zipfile.createNewFile();
        ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(
                zipfile));
        try {
            int len = srcfiles == null ? 0 : srcfiles.size();
            for (int i = 0; i < len; i++) {
                File srcfile = srcfiles.get(i);
                // Missing sources are skipped silently. Each existing one becomes an entry named
                // by its bare file name, so two sources with the same name in different folders
                // make putNextEntry throw a duplicate-entry ZipException.
                if (srcfile.exists()) {
                    ZipEntry zipen = new ZipEntry(srcfile.getName());
                    FileInputStream in = new FileInputStream(srcfile);
                    try {
                        zipout.putNextEntry(zipen);
                        int templen = 0;
                        byte[] bytes = new byte[1024 * 4];
                        while ((templen = in.read(bytes)) != -1) {
                            zipout.write(bytes, 0, templen);
                        }
                        zipout.closeEntry();
                    } finally {
                        in.close();
                    }
                    // The source is removed only after its entry has been fully written and
                    // closed.
                    srcfile.delete();
                    isNeedDeleteFile = true;
                }
            }
            zipout.finish();
        } finally {
            zipout.close();
        }
        // If no source existed, including a null or empty list, the empty zip is deleted and a
        // bare Exception reports the failure. An I/O error earlier in the loop propagates instead
        // and leaves the zip on disk.
        if (!isNeedDeleteFile) {
            zipfile.delete();
            throw new Exception();
        }
    }

    public static File zipSingleFile(File srcfile, String zipfiles) throws Exception {
        boolean isNeedDeleteFile = false;
        File zipfile = null;
        ZipOutputStream zipout = null;
        FileInputStream in = null;
        try {
            // A missing source returns null: the flag is set but zipfile is still null, so the
            // finally block neither deletes nor throws.
            if (!srcfile.exists()) {
                isNeedDeleteFile = true;
                return null;
            }
            zipfile = new File(zipfiles);
            zipfile.createNewFile();
            zipout = new ZipOutputStream(new FileOutputStream(
                    zipfile));
            ZipEntry zipen = new ZipEntry(srcfile.getName());
            in = new FileInputStream(srcfile);
            zipout.putNextEntry(zipen);
            int templen = 0;
            byte[] bytes = new byte[1024 * 4];
            while ((templen = in.read(bytes)) != -1) {
                zipout.write(bytes, 0, templen);
            }
        } catch (Throwable e) {
            // Any failure while creating or writing the zip is caught here so that the finally
            // block can clean up and report it.
            isNeedDeleteFile = true;
        } finally {
            if (in != null) {
                in.close();
            }
            // Any non-null source is deleted here, whether or not its bytes reached the zip.
            if (srcfile != null) {
                srcfile.delete();
            }
            if (zipout != null) {
                // The entry and stream are closed only after copying, so a successful call returns
                // a complete single-entry zip.
                zipout.closeEntry();
                zipout.finish();
                zipout.close();
            }
            // After a caught failure the partial zip is removed, and the Exception thrown here
            // replaces the normal return of zipfile.
            if (isNeedDeleteFile && zipfile != null) {
                zipfile.delete();
                throw new Exception();
            }
        }
        return zipfile;
    }
}
