package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The LZXC control data of a CHM file: how often the LZX state is reset and how large the
 * decompression window is.
 */
public class LzxControlData {
    public static final String SIGNATURE = "LZXC";
    public static final int DATA_LENGTH = 28;
    /** Version 2 counts the reset interval and the window size in units of one block. */
    public static final int BLOCK_UNIT = 0x8000;

    public int version;
    /** Blocks between two resets of the decoder. */
    public int resetInterval;
    /** Window size in bytes. */
    public int windowSize;
    public int cacheSize;

    public boolean read(RandomAccessFile file) {
        byte[] data = new byte[DATA_LENGTH];
        try {
            if (file.read(data, 0, DATA_LENGTH) < DATA_LENGTH) {
                ErrorInfo.getInstance().report(1, SIGNATURE, "read", "data too short");
                return false;
            }
        } catch (IOException e) {
            ErrorInfo.getInstance().report(1, SIGNATURE, "read", e.getLocalizedMessage());
            return false;
        }
        String signature = new String(data, 4, 4);
        if (!SIGNATURE.equals(signature)) {
            ErrorInfo.getInstance().report(1, SIGNATURE, "read", "signature error:" + signature);
            return false;
        }
        version = ByteUtil.readIntLE(data, 8);
        int interval = ByteUtil.readIntLE(data, 12);
        int window = ByteUtil.readIntLE(data, 16);
        cacheSize = ByteUtil.readIntLE(data, 20);
        if (version == 2) {
            resetInterval = interval;
            windowSize = window * BLOCK_UNIT;
        } else {
            resetInterval = interval / BLOCK_UNIT;
            windowSize = window;
        }
        if (resetInterval <= 0 || windowSize <= 0) {
            ErrorInfo.getInstance().report(1, SIGNATURE, "read", "version error:" + version);
            return false;
        }
        return true;
    }

    /** The window size as a power of two, as the LZX decoder takes it. */
    public int getWindowSize() {
        return Integer.numberOfTrailingZeros(Integer.highestOneBit(windowSize));
    }
}
