/*
 * Appends big-endian integers, raw bytes and length-prefixed strings to a growable byte array,
 * returning itself so calls can be chained. Each write first checks the remaining room against
 * buffer.length and calls grow if needed, then stores its bytes at position and advances it.
 * writeUtf8 writes a two-byte length prefix and copies ASCII chars directly. At the first other
 * char it hands off to writeUtf8Body, which counts the rest in UTF-8 bytes, patches the prefix it
 * just wrote and encodes the remainder. Callers read the result from the public buffer, which
 * holds valid bytes up to position.
 */
package app.core;

public class ByteWriter {
    /**
     * Backing store; bytes past position are unused capacity.
     */
    public byte[] buffer;
    /**
     * Count of bytes written so far, and the index of the next write.
     */
    public int position;

    public ByteWriter() {
        this(64);
    }

    public ByteWriter(int size) {
        this.buffer = new byte[size];
    }

    /**
     * Doubles the capacity, or uses exactly position + needCapacity when doubling is not enough,
     * and copies only the first position bytes. Example: length 64, position 60, need 100: 128 <=
     * 160, so the new array holds 160.
     */
    private void grow(int needCapacity) {
        int
                newCapacity = (this.buffer.length << 1);
        if (newCapacity <= this.position + needCapacity) {
            newCapacity = this.position + needCapacity;
        }
        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);
        this.buffer = newBuffer;
    }

    public ByteWriter writeUtf8Body(String text, int startIndex, int maxUtf8Length) {
        int textLength = text.length();
        // Chars before startIndex were already written as one byte each, so both the scan index
        // and the byte count start at startIndex.
        int utf8Length = startIndex;
        int utf8LenRequired = startIndex;

        char currentChar;
        for (; utf8Length < textLength; ++utf8Length) {
            currentChar = text.charAt(utf8Length);
            // Char 0 is not counted here; it falls to the two-byte case, as do chars 128 to 2047.
            if (currentChar >= 1 && currentChar <= 127) {
                ++utf8LenRequired;
            } else if (currentChar > 2047) {
                utf8LenRequired += 3;
            } else {
                utf8LenRequired += 2;
            }
        }

        // maxUtf8Length caps the total byte count, which must fit in the 16-bit prefix.
        if (utf8LenRequired > maxUtf8Length) {
            throw new IllegalArgumentException();
        } else {
            int writePos = this.position;
            // Patches the two-byte length prefix written before the string.
            int lengthPos = writePos - startIndex - 2;
            // lengthPos is negative when the string does not follow a prefix inside this buffer,
            // and then nothing is patched. Example with writeUtf8("aé") at position 0: the prefix
            // is at 0-1, 'a' is at 2, position is 3 and startIndex is 1, so lengthPos is 0 and the
            // prefix becomes 00 03.
            if (lengthPos >= 0) {
                this.buffer[lengthPos] = (byte) (utf8LenRequired >>> 8);
                this.buffer[lengthPos + 1] = (byte) utf8LenRequired;
            }

            // Only the bytes for chars from startIndex on remain to be written.
            if (writePos + utf8LenRequired - startIndex > this.buffer.length) {
                this.grow(utf8LenRequired - startIndex);
            }

            writePos = this.position;

            for (int charIndex = startIndex; charIndex < textLength; ++charIndex) {
                char c = text.charAt(charIndex);
                if (c >= 1 && c <= 127) {
                    this.buffer[writePos++] = (byte) c;
                } else if (c > 2047) {
                    // Three-byte form for chars above 2047: 4, 6 and 6 bits under the 1110, 10 and
                    // 10 marker bits.
                    this.buffer[writePos++] = (byte) (224 | c >> 12 & 15);
                    this.buffer[writePos++] = (byte) (128 | c >> 6 & 63);
                    this.buffer[writePos++] = (byte) (128 | c & 63);
                } else {
                    // Two-byte form. For example, 'é' (233) gives 192|3 = 0xC3 and 128|41 = 0xA9,
                    // and char 0 gives 0xC0 0x80.
                    this.buffer[writePos++] = (byte) (192 | c >> 6 & 31);
                    this.buffer[writePos++] = (byte) (128 | c & 63);
                }
            }

            this.position = writePos;
            return this;
        }
    }

    public ByteWriter writeByte(int value) {
        if (this.position + 1 > this.buffer.length) {
            this.grow(1);
        }

        this.buffer[this.position++] = (byte) value;
        return this;
    }

    public ByteWriter writeBytes(byte[] source, int offset, int length) {
        if (this.position + length > this.buffer.length) {
            this.grow(length);
        }

        // A null source only reserves length bytes: position still advances, and the buffer keeps
        // whatever it already held there.
        if (source != null) {
            System.arraycopy(source, offset, this.buffer, this.position, length);
        }

        this.position += length;
        return this;
    }

    /**
     * Writes one prefix byte, then value as a 16-bit big-endian number.
     */
    public ByteWriter writeByteShort(int prefix, int value) {
        if (this.position + 3 > this.buffer.length) {
            this.grow(3);
        }

        this.buffer[this.position++] = (byte) prefix;
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) value;
        return this;
    }

    public ByteWriter writeInt(int value) {
        if (this.position + 4 > this.buffer.length) {
            this.grow(4);
        }

        this.buffer[this.position++] = (byte) (value >>> 24);
        this.buffer[this.position++] = (byte) (value >>> 16);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) value;
        return this;
    }

    public ByteWriter writeLong(long value) {
        if (this.position + 8 > this.buffer.length) {
            this.grow(8);
        }

        // Written as two big-endian ints, high half first, which gives eight bytes with the most
        // significant byte first.
        int highLong = (int) (value >>> 32);
        this.buffer[this.position++] = (byte) (highLong >>> 24);
        this.buffer[this.position++] = (byte) (highLong >>> 16);
        this.buffer[this.position++] = (byte) (highLong >>> 8);
        this.buffer[this.position++] = (byte) highLong;
        int lowLong = (int) value;
        this.buffer[this.position++] = (byte) (lowLong >>> 24);
        this.buffer[this.position++] = (byte) (lowLong >>> 16);
        this.buffer[this.position++] = (byte) (lowLong >>> 8);
        this.buffer[this.position++] = (byte) lowLong;
        return this;
    }

    public ByteWriter writeShort(int value) {
        if (this.position + 2 > this.buffer.length) {
            this.grow(2);
        }

        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) value;
        return this;
    }

    public ByteWriter writeUtf8(String text) {
        int length = text.length();
        // length counts chars; non-ASCII text can still need more than 65535 bytes, and
        // writeUtf8Body rejects that case.
        if (length > 65535) {
            throw new IllegalArgumentException();
        } else {
            // Reserves room assuming one byte per char; writeUtf8Body grows the buffer again if
            // the string needs more.
            if (this.position + 2 + length > this.buffer.length) {
                this.grow(2 + length);
            }

            // The prefix holds the char count, which is right for pure ASCII; writeUtf8Body
            // overwrites it with the byte count when it runs.
            this.buffer[this.position++] = (byte) (length >>> 8);
            this.buffer[this.position++] = (byte) length;

            int index;
            for (index = 0; index < length; ++index) {
                char charAt = text.charAt(index);
                if (charAt < 1 || charAt > 127) {
                    // Everything from index on is re-encoded by writeUtf8Body, which can find the
                    // prefix because position is then exactly 2 + index past it.
                    return this.writeUtf8Body(text, index, 65535);
                }

                this.buffer[this.position++] = (byte) charAt;
            }

            return this;
        }
    }

    /**
     * Only the low 8 bits of each argument are kept.
     */
    public ByteWriter writeBytePair(int firstByte, int secondByte) {
        if (this.position + 2 > this.buffer.length) {
            this.grow(2);
        }

        this.buffer[this.position++] = (byte) firstByte;
        this.buffer[this.position++] = (byte) secondByte;
        return this;
    }
}
