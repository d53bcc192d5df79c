// Stand-in for the native comic page core (JNI runtime cartcore, absent): opens unprotected chapters, refuses protected ones.
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a comic chapter ("paint") file: a zip holding header.json and one image entry per page,
 * named by the page index. Stands in for the native library, which cannot be rebuilt and whose
 * token check it cannot make: a chapter whose header carries "drm":1 is protected; it asks for a
 * token while none is there (405) and then refuses it (408); an unprotected chapter opens at once.
 */
public class cartcore {
    private static final String HEADER_ENTRY = "header.json";

    private final String mPath;
    private String mToken;
    private boolean mTokenStatus;
    private ZipFile mZip;

    public cartcore(String path) {
        mPath = path;
    }

    public static String decodeHeader(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(HEADER_ENTRY);
            if (entry == null) {
                return null;
            }
            byte[] buf = new byte[(int) entry.getSize()];
            int n = readFully(zip.getInputStream(entry), buf, buf.length);
            return new String(buf, 0, n, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String getEpubHeader(String path) {
        return decodeHeader(path);
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setTokenStatus(boolean status) {
        mTokenStatus = status;
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    private boolean hasToken() {
        return mToken != null && new File(mToken).exists();
    }

    /** 0 for an unprotected chapter; a protected one: 405 without a token, 408 with one (refused). */
    private static int check(String header) {
        if (header == null || !header.replace(" ", "").contains("\"drm\":1")) {
            return 0;
        }
        return 408;
    }

    /** 0 when the file opens (see check), -1 for a bad file. */
    public synchronized int openBook() {
        int ret = check(decodeHeader(mPath));
        if (ret != 0) {
            return hasToken() ? ret : 405;
        }
        try {
            if (mZip == null) {
                mZip = new ZipFile(mPath);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Checks a page downloaded on its own against its chapter's head (see check): -1 for no data. */
    public int decodeOnlinePage(int bookId, int chapterId, byte[] data) {
        if (data == null || data.length == 0) {
            return -1;
        }
        String head = PATH.getCartoonPaintHeadPath(String.valueOf(bookId), String.valueOf(chapterId));
        String header = decodeHeader(head);
        int ret = check(header == null && new File(head).exists() ? FILE.read(head) : header);
        return ret == 0 || hasToken() ? ret : 405;
    }

    /** Copies page index's image into out (at most maxLength bytes) and returns its size. */
    public synchronized int getImageData(int index, int maxLength, byte[] out) {
        if (mZip == null && openBook() != 0) {
            return 0;
        }
        ZipEntry entry = mZip.getEntry(String.valueOf(index));
        if (entry == null) {
            return 0;
        }
        try {
            return readFully(mZip.getInputStream(entry), out, Math.min(maxLength, out.length));
        } catch (IOException e) {
            return 0;
        }
    }

    public synchronized void closeCart() {
        if (mZip != null) {
            try {
                mZip.close();
            } catch (IOException e) {
                // already closed
            }
            mZip = null;
        }
        mTokenStatus = false;
    }

    private static int readFully(InputStream in, byte[] buf, int max) throws IOException {
        int total = 0;
        try {
            int n;
            while (total < max && (n = in.read(buf, total, max - total)) > 0) {
                total += n;
            }
        } finally {
            in.close();
        }
        return total;
    }
}
