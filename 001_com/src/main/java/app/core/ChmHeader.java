package app.core;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Parses the fixed ITSF header at the start of a CHM file. Fields are meaningful only after read
 * returns true.
 */
public final class ChmHeader {

    public static final int HEADER_SIZE_V2       = 88; // 72th + 16 = 88
    public static final int HEADER_SIZE_V3       = 96; // 88th + 8 = 96
    public static final String SIGNATURE         = "ITSF";
    public static final int VERSION_2            = 2;
    public static final int VERSION_3            = 3;

    public int               version            = 0;
    public int               flags              = 0;
    public int               language           = 0; // LangID value
    public long              indexOffset        = 0; // Offset from start of Help file to start of the Index section
    public long              indexLength        = 0; // Length of the Index section
    public long              dataOffset         = 0; // Offset from start of Help file to start of the ContentData section
    public int               lcid               = 0; // Locale ID value
    public String            charset            = new String("iso-8859-1");
    public String            signature          = null;

    /**
     * Maps the LCID from the header to a charset name. 1028 and 3076 both give big5, and unknown
     * IDs fall back to iso-8859-1.
     */
    public String getCharset() {
    	switch(lcid) {
    	case 1025: return "iso-8859-6";
    	case 1032: return "ISO-8859-7";
    	case 1037: return "ISO-8859-8";
    	case 1049: return "ISO-8859-5";
		case 1055: return "ISO-8859-9";
		case 1029: return "ISO-8859-2";
    	case 1041: return "euc-jp";
    	case 2052: return "gbk";
    	case 1042: return "euc-kr";
    	case 1028:
    	case 3076: return "big5";
    	}

    	return "iso-8859-1";
    }

    /**
     * Returns 0 for any version other than 2 or 3, for example before read has run.
     */
    public int getLength() {
        if (version == VERSION_2) {
            return HEADER_SIZE_V2;
        } else if (version == VERSION_3) {
            return HEADER_SIZE_V3;
        } else {
            return 0;
        }
    }

    /**
     * Reads from the file's current position, so the pointer must be at the header start. Returns
     * false after reporting a short read, a bad signature or version; signature is already set
     * by the latter two.
     */
    public boolean read(RandomAccessFile chm) throws IOException {
        int size = HEADER_SIZE_V2;
        byte[] b = new byte[size];

        // The version 3 data offset comes from a second read below, which relies on the pointer
        // sitting just past these 88 bytes.
        if (chm.read(b, 0, size) < size) {
            ErrorInfo.getInstance().report(1, "ITSF", "read", "data too short");
            return false;
        }
        signature = new String(b, 0, 4);
        if (!signature.equals(SIGNATURE)) {
            ErrorInfo.getInstance().report(
                1,
                "ITSF",
                "read",
                "signature error:" + signature);
            return false;
        }

        // Little-endian fields: version at 4, flags at 8, language at 16, LCID at 20, index offset
        // at 72, index length at 80.
        version = ByteUtil.readIntLE(b, 4);
        if (version != VERSION_2 && version != VERSION_3) {
            ErrorInfo.getInstance().report(
                1,
                "ITSF",
                "read",
                "version error:" + version);
            return false;
        }

        flags = ByteUtil.readIntLE(b, 8);
        language = ByteUtil.readIntLE(b, 16);
        lcid = ByteUtil.readIntLE(b, 20);
        charset = getCharset();
        // For version 2 with indexOffset 120 and indexLength 4096, dataOffset becomes 4216.
        indexOffset = ByteUtil.readLongLE(b, 72);
        indexLength = ByteUtil.readLongLE(b, 80);

        // read extra header data for version3
        if (version == VERSION_3) {
            // read first 8 bytes of header section2 for data offset
            if (chm.read(b, 0, 8) < 8) {
                ErrorInfo.getInstance().report(1, "ITSF", "read", "data too short");
                return false;
            }
            // offset 00h, 64-bit unsigned int
            dataOffset = ByteUtil.readLongLE(b, 0);
        } else {
            // offset = directory offset + directory length
            dataOffset = indexOffset + indexLength;
        }

        return true;
    }
}
