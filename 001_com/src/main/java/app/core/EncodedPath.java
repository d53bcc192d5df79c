/*
 * Compiles a path string into one byte array: a segment count, followed by one tag/value byte pair
 * per segment. toString prints the array back as a path string. '[', '.' and '*' become segments
 * with value 0, a run of digits becomes an index segment with an optional trailing ';', and any
 * other char is dropped.
 */
package app.core;

public class EncodedPath {
    public static final int TAG_WILDCARD = 2;
    public static final int TAG_INDEX = 3;
    public static final int TAG_OPEN = 0;
    public static final int TAG_SEPARATOR = 1;
    /**
     * The byte at offset is the segment count; segment n has its tag at offset+1+2n and its value
     * at offset+2+2n.
     */
    public byte[] data;
    public int offset;

    public EncodedPath(byte[] bytes, int offset) {
        this.data = bytes;
        this.offset = offset;
    }

    public static EncodedPath parse(String input) {
        if (input != null && input.length() != 0) {
            int length = input.length();
            ByteWriter writer = new ByteWriter(length);
            // Placeholder for the segment count, filled in after the loop.
            writer.writeByte(0);

            for (int i = 0; i < length; ) {
                char c = input.charAt(i++);
                int j;
                if (c == '[') {
                    writer.writeBytePair(TAG_OPEN, 0);
                } else if (c == '.') {
                    writer.writeBytePair(TAG_SEPARATOR, 0);
                } else if (c == '*') {
                    writer.writeBytePair(TAG_WILDCARD, 0);
                } else if (c >= '0' && c <= '9') {
                    // The inner loop consumes the digits after the first one, and i then jumps to
                    // j so they are not read again. For example, "12;" gives the value 12 and
                    // skips the ';'.
                    int value = c - '0';

                    for (j = i; j < length; ++j) {
                        char digit = input.charAt(j);
                        if (digit < '0' || digit > '9') {
                            break;
                        }

                        value = value * 10 + digit - '0';
                    }

                    if (j < length && input.charAt(j) == ';') {
                        ++j;
                    }

                    // value is stored as one byte, so getValue yields it modulo 256.
                    writer.writeBytePair(TAG_INDEX, value);
                    i = j;
                }
            }

            byte[] pathLen = writer.buffer;
            // position is 1 plus 2 per segment, so integer division by 2 gives the count. Example:
            // "[12;.*" makes 4 pairs, position 9 and count 4, and toString gives "[12;.*" back.
            pathLen[0] = (byte) (writer.position / 2);
            return new EncodedPath(pathLen, 0);
        }
        // Null or empty input gives null, not an empty path.
        return null;
    }

    public int getValue(int segmentIndex) {
        // Masked so that values 128 to 255 come back positive.
        return this.data[this.offset + segmentIndex * 2 + 2] & 0xFF;
    }

    public int getLength() {
        return this.data[this.offset];
    }

    public int getTag(int segmentIndex) {
        return this.data[this.offset + segmentIndex * 2 + 1];
    }

    @Override
    public String toString() {
        int segmentLength = getLength();
        StringBuffer pathStr = new StringBuffer(segmentLength * 2);

        for (int n = 0; n < segmentLength; ++n) {
            char ch = '[';
            switch (this.getTag(n)) {
                case TAG_OPEN:
                    ch = '[';
                    break;
                case TAG_SEPARATOR:
                    ch = '.';
                    break;
                case TAG_WILDCARD:
                    ch = '*';
                    break;
                case TAG_INDEX:
                    pathStr.append(this.getValue(n));
                    ch = ';';
                    break;
                // Unknown tags print as '_'.
                default:
                    ch = '_';
            }

            pathStr.append(ch);
        }

        return pathStr.toString();
    }
}
