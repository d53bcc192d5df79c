package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ItspHeader {
    public int dataSize;
    public int dataOffset;
    public int indexOffset;
    public int indexCount;
    public String signature;
    public int version;
    public int fileSize;

    public int reserved1;
    public int reserved2;
    public int reserved3;
    public int reserved4;

    public static final String SIGNATURE = "ITSP";
    public static final int VERSION = 1;
    public static final int HEADER_LENGTH = 84;


    public boolean read(RandomAccessFile file) throws IOException {
        byte[] headBuffer = new byte[HEADER_LENGTH];
        // A short read is reported and returns false, so zeros past the end are never parsed.
        if (file.read(headBuffer, 0, HEADER_LENGTH) < HEADER_LENGTH) {
            ErrorInfo.getInstance().report(1, "ITSP", "read", "data too short");
            return false;
        }
        // Decoded with the platform default charset and compared against "ITSP".
        signature = new String(headBuffer, 0, 4);
        // On a signature or version mismatch the error is reported and false is returned before
        // any later field is assigned.
        if (!SIGNATURE.equals(signature)) {
            ErrorInfo.getInstance().report(1, "ITSP", "read", "signature error:" + signature);
            return false;
        }
        version = ByteUtil.readIntLE(headBuffer, 4);
        if (version != VERSION) {
            ErrorInfo.getInstance().report(1, "ITSP", "read", "version error:" + version);
            return false;
        }
        // All fields are little-endian ints at fixed offsets; bytes 12–15, 40–43 and 52–83 are not
        // read.
        fileSize = ByteUtil.readIntLE(headBuffer, 8);
        indexOffset = ByteUtil.readIntLE(headBuffer, 16);
        indexCount = ByteUtil.readIntLE(headBuffer, 20);
        dataOffset = ByteUtil.readIntLE(headBuffer, 24);
        dataSize = ByteUtil.readIntLE(headBuffer, 28);
        reserved1 = ByteUtil.readIntLE(headBuffer, 32);
        reserved2 = ByteUtil.readIntLE(headBuffer, 36);
        reserved3 = ByteUtil.readIntLE(headBuffer, 44);
        reserved4 = ByteUtil.readIntLE(headBuffer, 48);
        return true;
    }
}
