package app.core;

/**
 * Reads an LZX stream: bits come from 16-bit little-endian words, most significant bit first;
 * uncompressed blocks are read as plain bytes from bytePos.
 */
public class BitStream {
    public byte[] buffer;
    public int bytePos;
    private long bitBuffer;
    private int bitsLeft;

    public void setBuffer(byte[] data) {
        buffer = data;
        bytePos = 0;
        clearBits();
    }

    public void clearBits() {
        bitBuffer = 0;
        bitsLeft = 0;
    }

    private int nextByte() {
        if (buffer == null || bytePos >= buffer.length) {
            bytePos++;
            return 0;
        }
        return buffer[bytePos++] & 0xff;
    }

    private void ensureBits(int count) {
        while (bitsLeft < count) {
            int low = nextByte();
            int high = nextByte();
            bitBuffer |= ((long) ((high << 8) | low)) << (32 - 16 - bitsLeft);
            bitBuffer &= 0xffffffffL;
            bitsLeft += 16;
        }
    }

    private int peekBits(int count) {
        return (int) (bitBuffer >>> (32 - count));
    }

    private void removeBits(int count) {
        bitBuffer = (bitBuffer << count) & 0xffffffffL;
        bitsLeft -= count;
    }

    public int readBits(int count) {
        if (count == 0) {
            return 0;
        }
        ensureBits(count);
        int value = peekBits(count);
        removeBits(count);
        return value;
    }

    /**
     * One symbol of a Huffman table built by LzxDecoder.buildDecodeTable: codes longer than
     * tableBits continue as a tree whose nodes are numbered from symbolCount up.
     */
    public int decodeHuffman(int[] table, short[] lengths, int tableBits, int symbolCount) {
        ensureBits(16);
        int symbol = table[peekBits(tableBits)];
        if (symbol >= symbolCount) {
            long mask = 1L << (32 - tableBits);
            do {
                mask >>>= 1;
                if (mask == 0) {
                    return 0;
                }
                symbol = (symbol << 1) | ((bitBuffer & mask) != 0 ? 1 : 0);
                symbol = table[symbol];
            } while (symbol >= symbolCount);
        }
        removeBits(lengths[symbol]);
        return symbol;
    }

    /** A plain byte of an uncompressed block. */
    public byte getByte() {
        return (byte) nextByte();
    }

    private long readIntLE() {
        long value = nextByte();
        value |= (long) nextByte() << 8;
        value |= (long) nextByte() << 16;
        value |= (long) nextByte() << 24;
        return value;
    }

    /** The first repeat offset of an uncompressed block header; aligns the stream to its word first. */
    public long getR0() {
        ensureBits(16);
        if (bitsLeft > 16) {
            bytePos -= 2;
        }
        clearBits();
        return readIntLE();
    }

    public long getR1() {
        return readIntLE();
    }

    public long getR2() {
        return readIntLE();
    }
}
