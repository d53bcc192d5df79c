// Stand-in for the native data-protection helpers (JNI Common library, absent).
package com.torbedor.iReader.JNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Small data protection helpers: a keyed in-place scrambling (the same call encodes and decodes)
 * and files saved with a 2-byte checksum after the data.
 */
public class Common {

    /** XORs the first len bytes with a stream drawn from key; applying it twice restores them. */
    public static int DataEncode(byte[] buf, int len, int key) {
        int state = key;
        for (int i = 0; i < len; i++) {
            state = state * 1103515245 + 12345;
            buf[i] ^= (byte) (state >>> 16);
        }
        return len;
    }

    public static int DataDecode(byte[] buf, int len, int key) {
        return DataEncode(buf, len, key);
    }

    private static int checksum(byte[] buf, int len) {
        CRC32 crc = new CRC32();
        crc.update(buf, 0, len);
        return (int) (crc.getValue() & 0xFFFF);
    }

    /** Writes size bytes and their checksum; 0 on success, -1 on failure. */
    public static int FileSaveDataCRC(String path, byte[] buf, int size) {
        int sum = checksum(buf, size);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(buf, 0, size);
            out.write(sum >>> 8);
            out.write(sum);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads size bytes into buf and checks them; the count read, or -1 for a missing or bad file. */
    public static int FileLoadDataCRC(String path, byte[] buf, int size) {
        File file = new File(path);
        if (file.length() != size + 2L) {
            return -1;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0, n;
            while (read < size && (n = in.read(buf, read, size - read)) > 0) {
                read += n;
            }
            int sum = (in.read() << 8) | in.read();
            return read == size && sum == checksum(buf, size) ? size : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
