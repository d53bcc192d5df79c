/*
 * Static helpers that assemble little- or big-endian integers from a byte array at a given offset,
 * plus a string helper that cuts a path at its last slash.
 */
package app.core;

public final class ByteUtil {
    //读取四个字节小端int
    public static int readIntLE(byte[] bytes, int offset) {
        // Each byte is masked with 0xFF so its sign is not extended; for example, bytes 01 02 03
        // 04 read as 0x04030201. Four bytes must follow offset, or the read throws.
        return (bytes[offset + 3] & 0xFF) << 24 | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset] & 0xFF);
    }

    //读取四个字节大端int
    public static int readIntBE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    //读取8个字节小端 long
    public static long readLongLE(byte[] bytes, int offset){
        // Each byte is widened to long before shifting, because an int shift by 32 or more wraps
        // modulo 32.
        return  ((long)(bytes[offset + 7] & 0xFF)) << 56 | ((long)(bytes[offset + 6] & 0xFF)) << 48
                | ((long)(bytes[offset + 5] & 0xFF)) << 40 | ((long)(bytes[offset + 4] & 0xFF)) << 32
                | ((long)(bytes[offset + 3] & 0xFF)) << 24 | ((long)(bytes[offset + 2] & 0xFF)) << 16
                | ((long)(bytes[offset + 1] & 0xFF)) << 8 | ((long)(bytes[offset] & 0xFF));
    }

    //读取两个字节小端，short
    public static int readShortLE(byte[] bytes, int offset) {
        // The result is unsigned, in the range 0..65535; bytes FF FF give 65535, not -1.
        return (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset] & 0xFF);
    }

    //读取8个字节大端 long
    public static long readLongBE(byte[] bytes, int offset){
        return  ((long)(bytes[offset] & 0xFF)) << 56 | ((long)(bytes[offset + 1] & 0xFF)) << 48
                | ((long)(bytes[offset + 2] & 0xFF)) << 40 | ((long)(bytes[offset + 3] & 0xFF)) << 32
                | ((long)(bytes[offset + 4] & 0xFF)) << 24 | ((long)(bytes[offset + 5] & 0xFF)) << 16
                | ((long)(bytes[offset + 6] & 0xFF)) << 8 | ((long)(bytes[offset + 7] & 0xFF));
    }

    //读取两个字节大端，short
    public static int readShortBE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF);
    }

    /**
     * 根据一个路径获得父路径
     */
    public static final String getParentPath(String path) {
        // "a/b/c" gives "a/b" and "/x" gives "". A null path, or one with no slash, also gives "".
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (-1 != index) {
                return path.substring(0, index);
            }
        }
        return "";
    }
}
