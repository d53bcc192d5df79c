package com.torbedor.iReader.tools;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a new file from an old one and a bsdiff ("BSDIFF40") patch: the diff update of the app
 * package and of plugins.
 */
public class PatchUtil {

    private static final int HEADER_SIZE = 32;

    /** Writes newPath from oldPath and patchPath; 0 on success, -1 on failure. */
    public static int patch(String oldPath, String newPath, String patchPath) {
        try {
            byte[] old = FILE.readToByte(oldPath);
            byte[] patch = FILE.readToByte(patchPath);
            if (old == null || patch == null || patch.length < HEADER_SIZE
                    || !"BSDIFF40".equals(new String(patch, 0, 8, "US-ASCII"))) {
                return -1;
            }
            long ctrlLen = offtin(patch, 8);
            long diffLen = offtin(patch, 16);
            long newSize = offtin(patch, 24);
            if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || HEADER_SIZE + ctrlLen + diffLen > patch.length
                    || newSize > Integer.MAX_VALUE) {
                return -1;
            }
            DataInputStream ctrl = block(patch, HEADER_SIZE, (int) ctrlLen);
            DataInputStream diff = block(patch, HEADER_SIZE + (int) ctrlLen, (int) diffLen);
            int extraStart = HEADER_SIZE + (int) ctrlLen + (int) diffLen;
            DataInputStream extra = block(patch, extraStart, patch.length - extraStart);
            byte[] out = new byte[(int) newSize];
            byte[] control = new byte[8];
            int newPos = 0;
            long oldPos = 0;
            while (newPos < newSize) {
                ctrl.readFully(control);
                long add = offtin(control, 0);
                ctrl.readFully(control);
                long copy = offtin(control, 0);
                ctrl.readFully(control);
                long seek = offtin(control, 0);
                if (add < 0 || copy < 0 || newPos + add + copy > newSize) {
                    return -1;
                }
                diff.readFully(out, newPos, (int) add);
                for (int i = 0; i < add; i++) {
                    long o = oldPos + i;
                    if (o >= 0 && o < old.length) {
                        out[newPos + i] += old[(int) o];
                    }
                }
                newPos += add;
                oldPos += add;
                extra.readFully(out, newPos, (int) copy);
                newPos += copy;
                oldPos += seek;
            }
            FILE.delete(newPath);
            return FILE.writeFile(out, newPath) ? 0 : -1;
        } catch (IOException e) {
            LOG.e(e);
            return -1;
        }
    }

    private static DataInputStream block(byte[] data, int start, int length) throws IOException {
        InputStream in = new ByteArrayInputStream(data, start, length);
        return new DataInputStream(new BZip2CompressorInputStream(in));
    }

    /** A signed 64-bit value stored as magnitude (little endian) with the sign in the top bit. */
    private static long offtin(byte[] buf, int offset) {
        long y = buf[offset + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = (y << 8) | (buf[offset + i] & 0xFF);
        }
        return (buf[offset + 7] & 0x80) != 0 ? -y : y;
    }
}
