package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Second copy of the login data, one file per slot in the app's private files, read when the
 * preference copy ("AT") is missing.
 */
public class TokenStore {

    private static File slotFile(int slot) {
        return new File(APP.getAppContext().getFilesDir(), "token_" + slot);
    }

    public static synchronized boolean contains(int slot) {
        return slotFile(slot).exists();
    }

    public static synchronized String get(int slot) {
        File file = slotFile(slot);
        if (!file.exists()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static synchronized void put(int slot, String value) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(slotFile(slot));
            out.write(value.getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static synchronized void clear(int slot) {
        slotFile(slot).delete();
    }
}
