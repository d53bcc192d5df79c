/*
 * Reads an LZXC reset table: a 40-byte little-endian header followed by 8-byte entries. read()
 * takes the bytes from the file's current position and passes them to parseHeader. parseHeader
 * accepts only version 2 and reports failures through ErrorInfo.
 */
package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ResetTableHeader {
    public int version = 0;
    public int blockSize = 0;
    public int numBlocks = 0;
    public int resetInterval = 0;

    public long uncompressedSize = 0;
    public long compressedSize = 0;
    public long windowSize = 0;

    public long[] resetTable = null;

    public static final int HEADER_SIZE = 40;

    public boolean parseHeader(byte[] bytes) {
        // Header layout: ints at offsets 0, 4, 8 and 12, then longs at 16, 24 and 32, filling
        // exactly HEADER_SIZE bytes.
        version = ByteUtil.readIntLE(bytes, 0);
        if (version != 2) {
            ErrorInfo.getInstance().report(1, "LZXCResetTable",
                    "read", "version error:" + version);
            return false;
        }

        blockSize = ByteUtil.readIntLE(bytes, 4);
        numBlocks = ByteUtil.readIntLE(bytes, 8);
        resetInterval = ByteUtil.readIntLE(bytes, 12);
        uncompressedSize = ByteUtil.readLongLE(bytes, 16);
        compressedSize = ByteUtil.readLongLE(bytes, 24);
        windowSize = ByteUtil.readLongLE(bytes, 32);

        // A trailing partial entry is ignored: 60 bytes give (60 - 40) / 8 = 2 entries, with 4
        // bytes left over.
        int count = (bytes.length - HEADER_SIZE) / 8;
        resetTable = new long[count];

        for (int i = 0, offset = HEADER_SIZE; i < count; i++, offset += 8) {
            resetTable[i] = ByteUtil.readLongLE(bytes, offset);
        }

        return true;
    }

    public boolean read(RandomAccessFile raf, int size) {
        // A size below 40 is raised to 40, so parseHeader always gets a full header.
        if (size < HEADER_SIZE) {
            size = HEADER_SIZE;
        }

        byte[] buf = new byte[size];

        try {
            // A short read throws, so zeros past the end of the file are never parsed like data.
            raf.readFully(buf, 0, size);
        } catch (IOException e) {
            ErrorInfo.getInstance().report(1, "LZXCResetTable",
                    "read", e.getLocalizedMessage());
            return false;
        }

        return parseHeader(buf);
    }
}
