/*
 * Holds a PMGL header and fills it from a RandomAccessFile. read takes 16 bytes from the file's
 * current position as four little-endian ints: version, data offset, index offset and data size.
 * The magic field is only preset and is never read from the file.
 */
package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PmglHeader {
    public static final String MAGIC = "PMGL";
    public static final int HEADER_LENGTH = 20;
    public static final int READ_LENGTH = 16;
    public String magic;
    public int version;
    public int dataOffset;
    public int indexOffset;
    public int dataSize;

    public PmglHeader() {
        magic = new String(MAGIC);
        version = 0;
        dataOffset = 0;
        indexOffset = 0;
        dataSize = 0;
    }

    public boolean read(RandomAccessFile rf) {
        byte[] buf = new byte[16];
        try {
            rf.readFully(buf, 0, 16);
            this.version = ByteUtil.readIntLE(buf, 0);
            this.dataOffset = ByteUtil.readIntLE(buf, 4);
            this.indexOffset = ByteUtil.readIntLE(buf, 8);
            this.dataSize = ByteUtil.readIntLE(buf, 12);
            return true;
        } catch (IOException e) {
            ErrorInfo.getInstance().report(1, MAGIC, "read", e.getLocalizedMessage());
            return false;
        }
    }
}
