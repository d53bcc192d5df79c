/*
 * Parses one directory entry from a byte buffer and classifies it with bit flags. readEntry reads
 * a variable-length name length, the name as UTF-8, then three more variable-length integers for
 * level, offset and size. It returns the offset just past the entry, so a caller can read
 * back-to-back entries by feeding each result into the next call. The flag predicates and path
 * helpers only work on the fields readEntry has filled in.
 */
package app.core;

import java.io.UnsupportedEncodingException;

public final class ChmEntry {
    public static final byte FLAG_NONE = 0x00;
    public static final byte FLAG_ABSOLUTE = 0x01;
    public static final byte FLAG_LOCAL = 0x01;
    public static final byte FLAG_RELATIVE = 0x02;
    public static final byte FLAG_SPECIAL = 0x04;
    public static final byte FLAG_FILE = 0x08;
    public static final byte FLAG_DIR = 0x10;

    // 0x1F：5位二进制全为1，用于取得从第0到第4位的值
    public static final byte FLAG_TYPE_MASK = 0x1F;
    public static final byte FLAG_HTML = 0x20;
    public static final byte FLAG_HHC = 0x40;
    // FLAG_ABSOLUTE | FLAG_FILE
    public static final byte FLAG_ABSOLUTE_FILE = 0x09;

    public byte flags;
    public String path;
    public int offset;
    public int size;
    public byte level;

    public int readEntry(byte[] data, int off, String encoding) throws UnsupportedEncodingException {
        long v = 0, w;
        do {
            // 变长整数: 每字节低7位为数据, 最高位为续位标志
            checkIndex(data, off);
            // Example: bytes 0x81 0x05 give v = 1 and then (1 << 7) | 5 = 133, with the loop
            // ending on 0x05 because its top bit is clear.
            v = (v << 7) | (data[off] & 0x7f);
            w = data[off] & 0x80;
            off++;
        } while (w == 128);
        // A long shifted past 63 bits can turn negative, and a length running past the buffer end
        // would make the String constructor fail, so both cases are rejected here.
        if (v < 0 || v > data.length - off) {
            throw new UnsupportedEncodingException("invalid entry length");
        }
        int len = (int) v;
        path = new String(data, off, len, "utf8");
        off += len;

        flags = FLAG_NONE;

        // The directory test looks at the last byte of the name, with a trailing slash meaning a
        // directory.
        if (data[off - 1] == '/') {
            flags |= FLAG_DIR;
        } else {
            flags |= FLAG_FILE;
            // lastIndexOf matches the extension anywhere in the path, so names such as "x.html"
            // also count. HTML is checked before HHC, so only one of the two flags is ever set.
            if (-1 != path.lastIndexOf(".htm") || -1 != path.lastIndexOf(".HTM")) {
                flags |= FLAG_HTML;
            } else if (-1 != path.lastIndexOf(".hhc") || -1 != path.lastIndexOf(".HHC")) {
                flags |= FLAG_HHC;
            }
        }

        // "/$..." and "/#..." paths are special, other paths starting with "/" are absolute, and
        // anything else, including an empty path, is relative.
        if (path.length() > 0 && path.charAt(0) == '/') {
            if ((path.length() > 1) && ((path.charAt(1) == '$') || path.charAt(1) == '#')) {
                flags |= FLAG_SPECIAL;
            } else {
                flags |= FLAG_ABSOLUTE;
            }
        } else {
            flags |= FLAG_RELATIVE;
        }

        v = w = 0;
        do {
            checkIndex(data, off);
            v = (v << 7) | (data[off] & 0x7f);
            w = data[off] & 0x80;
            off++;
        } while (w == 128);
        // The level keeps only the low 8 bits of the decoded value.
        level = (byte) (int) v;

        v = w = 0;
        do {
            checkIndex(data, off);
            v = (v << 7) | (data[off] & 0x7f);
            w = data[off] & 0x80;
            off++;
        } while (w == 128);
        offset = (int) v;
        v = w = 0;
        do {
            checkIndex(data, off);
            v = (v << 7) | (data[off] & 0x7f);
            w = data[off] & 0x80;
            off++;
        } while (w == 128);
        size = (int) v;

        return off;
    }

    private static void checkIndex(byte[] data, int off) throws UnsupportedEncodingException {
        if (data == null || off < 0 || off >= data.length) {
            throw new UnsupportedEncodingException("truncated entry data");
        }
    }

    /**
     * This is an exact comparison, so it is true only for flags 0x11: a directory whose path
     * starts with "/" but is not special. Relative or special directories give false.
     */
    public boolean isDir() {
        return flags == (FLAG_DIR | FLAG_LOCAL);
    }

    public boolean isFile() {
        return (flags & FLAG_FILE) == FLAG_FILE;
    }

    public boolean isHtml() {
        return (flags & (FLAG_HTML)) == FLAG_HTML;
    }

    /**
     * Both bits 0x01 and 0x08 must be set: an absolute, non-special file.
     */
    public boolean isAbsoluteFile() {
        return (flags & (FLAG_ABSOLUTE_FILE)) == FLAG_ABSOLUTE_FILE;
    }

    public boolean isRelative() {
        return (flags & FLAG_RELATIVE) == FLAG_RELATIVE;
    }

    public boolean isHhc() {
        return (flags & FLAG_HHC) == FLAG_HHC;
    }

    public boolean isSpecial() {
        return (flags & FLAG_SPECIAL) == FLAG_SPECIAL;
    }

    /**
     * Returns "" when the path has no slash. "/a/b.htm" gives "/a", and "/b.htm" gives "".
     */
    public String getDirPath() {
        String dirPath = "";
        if (null != path) {
            int dirIndex = path.lastIndexOf('/');
            if (-1 != dirIndex) {
                dirPath = path.substring(0, dirIndex);
            }
        }
        return dirPath;
    }

    /**
     * Unlike getDirPath, this returns null rather than "" when the path has no slash.
     */
    public String getFileName() {
        String fileName = null;
        if (null != path) {
            int fileIndex = path.lastIndexOf('/');
            if (-1 != fileIndex) {
                fileName = path.substring(fileIndex + 1);
            }
        }
        return fileName;
    }

    public boolean nameMatches(String otherName) {
        boolean nameEquals = false;
        if (null == path || null == otherName) {
            return nameEquals;
        }
        // 长度相差1时去掉开头的一个字符再比较
        if (otherName.length() - path.length() == 1) {
            otherName = otherName.substring(1);
        }
        // Example: path "a.htm" and otherName "/A.HTM" differ in length by one, so the slash is
        // dropped and the case-insensitive compare succeeds.
        nameEquals = path.equalsIgnoreCase(otherName);
        return nameEquals;
    }
}
