/*
 * Writes files and directory trees into a zip archive. zipFiles opens the output file and adds
 * each path at the archive root under its own name. addToZip recurses through directories, writing
 * one entry for each directory and each file. The output is closed in a finally block even when
 * adding fails.
 */
package app.core;

import com.torbedor.iReader.tools.FILE;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    // Adds a file, or a directory recursively, under the given entry name.
    public static void addToZip(ZipOutputStream out, File file, String base) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // A directory named docs holding a.txt gives the entries "docs/" and then
            // "docs/a.txt".
            out.putNextEntry(new ZipEntry(base + "/"));
            base = base.length() == 0 ? "" : base + "/";
            for (int i = 0; i < files.length; i++) {
                addToZip(out, files[i], base + files[i].getName());
            }
        } else {
            InputStream fileIn = null;
            InputStream in = null;
            try {
                // putNextEntry also closes the previous entry; a repeated entry name makes
                // ZipOutputStream throw.
                out.putNextEntry(new ZipEntry(base));
                fileIn = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                in = new BufferedInputStream(fileIn);
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                // Failures while copying, including IOException, surface as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            } finally {
                FILE.close(in);
                FILE.close(fileIn);
            }
        }
    }

    public static void zipFiles(List<String> filePaths, String savePath) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(savePath));
            for (String filePath : filePaths) {
                File file = new File(filePath);
                addToZip(out, file, file.getName());
            }
        } finally {
            FILE.close(out);
        }
    }

}
