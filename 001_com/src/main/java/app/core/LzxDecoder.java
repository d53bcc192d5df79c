/*
 * Decodes an LZX stream one frame at a time. Decoded bytes go into a power-of-two sliding window,
 * and each frame's bytes are then copied into a content buffer. initWindow must run first: it
 * allocates the window and all tables, and sets how many main-tree lengths each block carries.
 * Each decode call reads the one-time header the first time it runs. It then reads block headers
 * as blocks run out, builds Huffman tables through readLengths and buildDecodeTable, and fills the
 * window by calling decompressVerbatim, decompressAligned or a raw copy. The window, write
 * position, repeated offsets and tree lengths carry over between calls. Matches can therefore
 * reach back into earlier frames, and new tree lengths are coded as deltas against the old ones.
 * postProcessE8 finally rewrites x86 CALL operands in the frame's output.
 */
package app.core;

import java.math.BigInteger;
import java.util.Arrays;

public final class LzxDecoder {
        /**
         * Block type codes as read from the 3-bit header field in decode; BLOCK_INVALID is the
         * state that initWindow and resetBlock leave before any header is read.
         */
        public static final short BLOCK_INVALID = 0;
        public static final short BLOCK_VERBATIM = 1;
        public static final short BLOCK_ALIGNED = 2;
        public static final short BLOCK_UNCOMPRESSED = 3;
        /**
         * Added to every decoded length header, so a header of 0 gives a 2-byte match.
         */
        public static final short MIN_MATCH = 2;

        // LZX constants.
        public static final short PRETREE_ELEMENTS = 20;
        public static final short ALIGNED_TREE_ELEMENTS = 8;
        public static final short NUM_CHARS = 256;
        /**
         * Symbol count of the length tree used when a match's length header is 7.
         */
        public static final short SECONDARY_TREE_ELEMENTS = 250;

        // LZX Huffman table constants.
        public static final short PRETREE_SIZE = PRETREE_ELEMENTS;
        public static final short ALIGNED_TREE_SIZE = ALIGNED_TREE_ELEMENTS;
        public static final short PRIMARY_LIMIT = NUM_CHARS + 1;
        public static final short SECONDARY_SIZE = SECONDARY_TREE_ELEMENTS - 1;
        /**
         * 256 literal symbols plus 8 length headers for each of up to 50 position slots: 256 + 50
         * * 8 = 656.
         */
        public static final short MAIN_TREE_SIZE = 656;

        // LZX Huffman table bit counts.
        public static final short ALIGNED_BITS = 7;
        public static final short ALIGNED_TABLE_BITS = 7;
        public static final short PRETREE_BITS = 6;
        /**
         * Codes up to this many bits resolve in the table's first 1 << bits entries; longer codes
         * go through node pairs stored after them.
         */
        public static final short MAIN_TREE_BITS = 12;
        public static final short SECONDARY_TREE_BITS = 12;

        public static final short CHUNK_SIZE = 64;

        // LZXX extra bits value pairs table.
        public static final byte[] EXTRA_BITS_TABLE = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
                7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 17, 17,
                17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17};
        // LZXX offset slots.
        public static final long[] POSITION_BASE_TABLE = {0, 1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 192,
                256, 384, 512, 768, 1024, 1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576, 32768, 49152,
                65536, 98304, 131072, 196608, 262144, 393216, 524288, 655360, 786432, 917504, 1048576, 1179648,
                1310720, 1441792, 1572864, 1703936, 1835008, 1966080, 2097152};
        /**
         * decodedBytes holds what the last window fill left over (0, or negative when a match
         * overshot). blockSizeRaw keeps the current block's full size for the pad-byte check.
         * blockRemaining counts the block's bytes still to decode. mainLengthLimit ends the
         * main-tree length range.
         */
        public int blockType, decodedBytes, frameSize, blockSizeRaw,
                mainLengthLimit, blockRemaining, windowPos, windowSize;
        /**
         * repOffset0..2 are the three most recent match offsets, starting at 1. e8Size comes from
         * the stream header, and 0 turns translation off. totalBytes is the output position that
         * postProcessE8 has reached. frameCount counts decode calls.
         */
        public long repOffset0, repOffset1, repOffset2, frameCount,
                e8Size, totalBytes;
        /**
         * Each table holds 1 << bits direct entries followed by two entries per tree node for
         * longer codes.
         */
        public int[] preTreeTable, mainTreeTable;
        public int[] secondaryTreeTable;
        public short[] preTreeLengths,
                mainTreeLengths;
        public short[] secondaryTreeLengths;
        public short[] alignedTreeLengths;
        public int[] alignedTreeTable;
        /**
         * e8Enabled only turns on here and stays on until initWindow or resetBlock. headerRead
         * makes the header bits be read on the first decode only.
         */
        public boolean e8Enabled, headerRead;
        public byte[] window, content;
        /**
         * Buffer of the previous frame's output; it swaps with content on every decode.
         */
        public byte[] previousContent;
        public BitStream bitReader = new BitStream();
        public int blockNo = -1;
        /**
         * Bytes that the previous frame's last match wrote past the frame end; they are already in
         * the window, so the next frame needs that many fewer.
         */
        private int frameOverrun;

    /**
     * Decompress a LZX compressed block of data, extract and merge it with the useful data
     * of the previous decompressed blocks and use all this added data to decompress next blocks.
     *
     * @param flag       Number of the block being decompressed.
     * @param inputBuf   Buffer of bytes containing LZX data that must be decompressed.
     * @param outputSize Number of bytes per decompressed block of data.
     * @return true if successful.
     */
    public boolean decode(int flag, byte[] inputBuf, int outputSize) {
            // Lazily allocated on the first call; the swap below then leaves content and
            // previousContent as two distinct arrays.
            if (previousContent == null) {
                previousContent = new byte[outputSize];
            }
            if (content == null) {
                this.content = new byte[outputSize];
            }//content 存储解压数据

            // Rotates the buffers, so the last frame stays readable in previousContent while the
            // frame before it is reused for new output.
            byte[] tempBuffer = previousContent;
            this.previousContent = content;//previousContent等于上一次的解数据
            this.content = tempBuffer;//content 复用上上次的缓冲区
            // Only the new content is resized when outputSize changes; previousContent keeps its
            // old length.
            if (tempBuffer.length != outputSize) {
                this.content = new byte[outputSize];
            }
            decodedBytes = 0;
            frameSize = outputSize;
            blockNo = flag;
            bitReader.setBuffer(inputBuf);
            // One flag bit; if it is set, a 32-bit E8 size follows as two 16-bit halves, high half
            // first, so halves 0x0001 and 0x2345 give 0x00012345.
            if (!headerRead) {
                headerRead = true;
                if (1 == bitReader.readBits(1)) {
                    e8Size = bitReader.readBits(16) << 16;
                    e8Size |= bitReader.readBits(16);
                }
            }
            // Bytes this frame still needs; for example, frameSize 32768 with an overrun of 3
            // leaves 32765.
            int cpLen = frameSize - frameOverrun;
            frameOverrun = 0;
            int toDo;
            while (cpLen > 0) {
                // An uncompressed block of odd size is followed by one pad byte. The bit buffer is
                // then cleared so that the next header starts on a byte boundary.
                if (blockRemaining == 0) {
                    if (BLOCK_UNCOMPRESSED == blockType) {
                        if (1 == (blockSizeRaw & 1)) {// skip a zero byte.
                            bitReader.bytePos++;
                        }
                        bitReader.clearBits();
                    }

                    // Header: a 3-bit type, then a 24-bit uncompressed size read as 16 bits and
                    // then 8 bits.
                    blockType = bitReader.readBits(3);
                    blockRemaining = bitReader.readBits(16) << 8;
                    blockRemaining |= bitReader.readBits(8);
                    blockSizeRaw = blockRemaining;
                    switch (blockType) {
                        // Aligned blocks read eight 3-bit aligned-tree lengths and then fall
                        // through to read the main and secondary trees like verbatim blocks.
                        case BLOCK_ALIGNED:
                            for (int k = 0; k < ALIGNED_TREE_SIZE; k++) {
                                alignedTreeLengths[k] = (short) bitReader.readBits(3);
                            }
                            if (!buildDecodeTable(ALIGNED_TREE_ELEMENTS,
                                    ALIGNED_BITS, alignedTreeLengths, alignedTreeTable))
                                return false;
                        case BLOCK_VERBATIM:
                            // Main-tree lengths are read in two runs, literals 0–255 and then
                            // match symbols up to mainLengthLimit, and each run reads its own
                            // pretree.
                            if (!readLengths(mainTreeLengths, 0, 256)
                                    || !readLengths(mainTreeLengths,
                                    256, mainLengthLimit)
                                    || !buildDecodeTable(MAIN_TREE_SIZE,
                                    MAIN_TREE_BITS, mainTreeLengths,
                                    mainTreeTable)) return false;
                            // A nonzero length for literal 0xE8 means the block can emit that CALL
                            // opcode, so translation is switched on.
                            if (0 != mainTreeLengths[0xe8]) {
                                e8Enabled = true;
                            }
                            // Length tree; success breaks out of the switch, and any failure
                            // reaches the return below.
                            if (readLengths(secondaryTreeLengths,
                                    0, SECONDARY_SIZE)
                                    && buildDecodeTable(
                                    SECONDARY_TREE_ELEMENTS,
                                    SECONDARY_TREE_BITS,
                                    secondaryTreeLengths,
                                    secondaryTreeTable)) break;
                            return false;
                        // The three repeated offsets are taken from bitReader's getR0, getR1 and
                        // getR2.
                        case BLOCK_UNCOMPRESSED:
                            e8Enabled = true;
                            repOffset0 = bitReader.getR0();
                            repOffset1 = bitReader.getR1();
                            repOffset2 = bitReader.getR2();
                            break;
                        default:
                            return false;
                    }
                }
                toDo = cpLen;
                if (blockRemaining > cpLen) {

                } else {
                    toDo = blockRemaining;
                }

                cpLen -= toDo;
                blockRemaining -= toDo;
                // Wraps the write position back to 0 once it reaches the window end; masking works
                // because windowSize is a power of two (65536 & 65535 = 0).
                windowPos = windowPos & (windowSize - 1);//解码位置
                boolean worked = false;
                switch (blockType) {
                    case BLOCK_ALIGNED:
                        worked = decompressAligned(toDo);
                        break;
                    case BLOCK_VERBATIM:
                        worked = decompressVerbatim(toDo);
                        break;
                    case BLOCK_UNCOMPRESSED:
                        // A raw copy may not wrap around, so one that would cross the window end
                        // fails.
                        if (windowPos + toDo > windowSize) {
                            return false;
                        }
                        for (int i = 0; i < toDo; i++) {
                            window[windowPos++] = bitReader.getByte();
                        }
                        worked = true;
                        break;
                    default:
                        return false;

                }
                if (!worked) return false;
                if (decodedBytes < 0) {
                    if (-decodedBytes > blockRemaining) return false;
                    blockRemaining += decodedBytes;
                    frameOverrun = -decodedBytes;
                }
            }
            byte[] windowData = this.window;
            // The frame is the outputSize bytes that end at windowPos minus the overrun. If fewer
            // bytes precede that point, as just after a wrap where windowPos is 0, the last
            // outputSize bytes of the whole window are used.
            int copySize = windowPos - frameOverrun;
            if (copySize < outputSize) {
                copySize = windowSize;
            }
            System.arraycopy(windowData, copySize - outputSize, this.content, 0, outputSize);
            // frameCount++ is evaluated first, so it counts every call; translation only runs for
            // the first 32768 frames and only when the header gave a nonzero size.
            if (frameCount++ < 32768 && 0 != e8Size) {
                postProcessE8();//进行 E8 解码
            }
            return true;
        }

    /**
     * Read LZX stream precise lengths of chars.
     *
     * @param lengthsTbl the lengths table object.
     * @param first      First position.
     * @param last       Last position.
     * @return true if successful.
     */
    public boolean readLengths(short[] lengthsTbl, int first, int last) {
        // Read lengths for pre-tree from stream.
        for (int x = 0; x < PRETREE_ELEMENTS; x++) {
            // Each call reads a new 20-symbol pretree with 4-bit lengths and builds its table.
            preTreeLengths[x] = (short) bitReader.readBits(4);
        }
        // Build the decode table for the pre-tree.
        if (!buildDecodeTable(PRETREE_ELEMENTS, PRETREE_BITS, preTreeLengths, preTreeTable)) {
            return false;
        }
        // Decode pre-tree for each element in the length tree.
        long x = first;
        int symbol;
        // Pretree symbols 0–16 give a delta: new = (old - symbol) mod 17, so old 3 and symbol 5
        // give 15. Symbol 17 writes 4–19 zeros, 18 writes 20–51 zeros, and 19 writes 4–5 copies of
        // one delta value. Runs are written whole, so x can end beyond last; the length arrays
        // have 64 spare entries.
        while (x < last) {
            symbol = bitReader.decodeHuffman(preTreeTable, preTreeLengths,
                    PRETREE_BITS, PRETREE_SIZE);
            if (17 == symbol) {
                int len = bitReader.readBits(4);
                len += 4;
                while ((len--) != 0) {
                    lengthsTbl[(int) x++] = 0;
                }
            } else if (18 == symbol) {
                int len = bitReader.readBits(5);
                len += 20;
                while ((len--) != 0) {
                    lengthsTbl[(int) x++] = 0;
                }
            } else if (19 == symbol) {
                int len = bitReader.readBits(1);
                len += 4;
                symbol = bitReader.decodeHuffman(preTreeTable, preTreeLengths,
                        PRETREE_BITS, PRETREE_SIZE);
                // The delta for a symbol-19 run uses only the first entry's old length and applies
                // that one result to the whole run.
                symbol = lengthsTbl[(int) x] - symbol;
                if (symbol < 0) {
                    symbol += 17;
                }
                while ((len--) != 0) {
                    lengthsTbl[(int) x++] = (short) symbol;
                }
            } else {
                symbol = lengthsTbl[(int) x] - symbol;
                if (symbol < 0) {
                    symbol += 17;
                }
                lengthsTbl[(int) x++] = (short) symbol;
            }
        }
        return true;
    }

    /**
     * Build the decoding tables from lengths lists.
     *
     * @param tableSize             Size of table.
     * @param bitsNum               Bits number.
     * @param lengthList            List of lengths.
     * @param decodeTable Table for decoding.
     * @return true if successful.
     */
    public boolean buildDecodeTable(int tableSize, int bitsNum,
                                     short[] lengthList,
                                     int decodeTable[]) {
        // Generate decode table, a lookup table for all possible symbols.
        long currentSpace = (1 << bitsNum);
        // Tree nodes are numbered from half the direct-table size, and node n uses entries 2n and
        // 2n+1, which places them just past the direct entries.
        long curAvailIdx = (currentSpace >> 1);
        byte len = 1;
        // letterCode is how many direct entries a code of the current length fills, 2^(bits -
        // len), and numRead is the next unfilled entry.
        long numRead = 0, letterCode = curAvailIdx;

        int i;

        // Iterate over all symbols from 0 to number of possible symbols.
        for (; len <= bitsNum; ++len, letterCode = (letterCode >> 1)) {
            for (i = 0; i < tableSize; ++i) {
                if (lengthList[i] != len) {
                    continue;
                }
                long k = numRead;
                numRead += letterCode;
                // The codes over-fill the table, so the lengths cannot form a valid prefix code.
                if (numRead > currentSpace) {
                    return false;
                }
                long l = letterCode;
                while (l-- > 0) {
                    decodeTable[(int) k++] = i;
                }
            }
        }
        // Codes longer than bitsNum exist, or the table is incomplete. Unused direct entries are
        // zeroed to mean "no node yet". Positions are then scaled by 2^16, so that one direct
        // entry is 1 << 16 and a code of length bitsNum + 1 advances by 1 << 15.
        if (numRead != currentSpace) {
            for (i = (int) numRead; i < currentSpace; ++i) {
                decodeTable[i] = 0;
            }
            numRead <<= 16;
            currentSpace <<= 16;
            long bit_mask = (1 << 15);
            while (len <= 16) {
                for (i = 0; i < tableSize; ++i) {
                    if (lengthList[i] != len) {
                        continue;
                    }
                    int numRead2 = (int) (numRead >> 16);
                    int pad = 0;
                    // Walks one tree level per extra bit below the direct entry, allocating a node
                    // with two zeroed children where none exists, and branches on the next bit of
                    // the scaled position.
                    for (long k = 0; k < (len - bitsNum); k++) {
                        if (0 == decodeTable[numRead2]) {
                            decodeTable[(int) (curAvailIdx << 1)] =
                                    0;
                            decodeTable[(int) ((curAvailIdx << 1) + 1)] =
                                    0;
                            decodeTable[numRead2] = (int) curAvailIdx++;
                        }
                        numRead2 = decodeTable[numRead2] << 1;
                        pad = (0 != ((numRead >> (int) (15 - k)) & 1)) ? 1 : 0;

                        numRead2 += pad;
                    }

                    // The final child slot reached holds the symbol itself.
                    decodeTable[numRead2] = i;//覆盖

                    numRead = (numRead + bit_mask);
                    if (numRead > currentSpace) {
                        ErrorInfo.getInstance().report(
                                1, "LZXBlock", "makeDecodeTable", "table overflow");
                        return false;
                    }
                }
                bit_mask >>= 1;
                ++len;
            }
        }
        // A fully covered table succeeds; otherwise each nonzero length is reported, and only an
        // all-zero length list (numRead 0) still returns true.
        if (numRead == currentSpace) {
            return true;
        }
        // Table is incomplete: report every non-zero length.

        for (i = 0; i < tableSize; ++i) {
            if (lengthList[i] != 0) {
                ErrorInfo.getInstance().report(
                        1, "LZXBlock", "makeDecodeTable", "length table not 0");
            }
        }
        return numRead == 0;
    }

    /**
     * Post processing of the E8 (Intel x86 CALL) translation on the decompressed content.
     */
    public void postProcessE8() {
        // Rewrites the current frame in place.
        byte[] data = content;

        // Short frames and streams without E8 only advance the output position.
        if (frameSize <= 6 || !e8Enabled) {
            totalBytes += frameSize;
            return;
        }

        int offset = 0;

        // Absolute output position of data[offset], counted across frames.
        long tmpPos = totalBytes;

        totalBytes += frameSize;

        long a, b, c, d;

        long addr = 0;
        long value = 0;

        // Scanning stops 10 bytes before the end, so every operand read lies inside the frame, and
        // an E8 in the tail is left as it is.
        while (offset < frameSize - 10) {
            if (0xe8 != (data[offset] & 0xff)) {
                ++offset;
                ++tmpPos;
                continue;
            }

            // The four bytes after the opcode form a little-endian signed 32-bit value.
            d = data[offset + 4];
            c = data[offset + 3];
            b = data[offset + 2];
            a = data[offset + 1];

            int temp = (int) (((d << 24) & 0xff000000) | ((c << 16) & 0xff0000) |
                    ((b << 8) & 0xff00) | (a & 0xff));

            value = temp;


            // Values in [-pos, e8Size) are converted: a nonnegative value becomes value - pos, and
            // a negative one becomes value + e8Size. With pos 100 and e8Size 1000, 150 becomes 50
            // and -20 becomes 980; other values are kept.
            if (value >= -tmpPos && value < e8Size) {
                if (value >= 0) {
                    value -= tmpPos;
                } else {
                    value += e8Size;
                }
                addr = value;
                data[offset + 4] = (byte) ((addr >>> 24) & 0xFF);
                data[offset + 3] = (byte) ((addr >>> 16) & 0xFF);
                data[offset + 2] = (byte) ((addr >>> 8) & 0xFF);
                data[offset + 1] = (byte) (addr & 0xFF);
            }

            // Skips the opcode and its 4-byte operand whether or not the operand was changed.
            offset += 5;
            tmpPos += 5;
        }
    }

    /**
     * Read raw bytes from the bit stream into the content buffer up to the given position.
     *
     * @param end Position in the content buffer to stop at.
     */
    public void readRawContent(int end) {
        // Copies stream bytes straight into content from decodedBytes up to end, bypassing the
        // window; nothing is copied when end is not past decodedBytes.
        for (int pos = decodedBytes; pos < end; pos++) {
            content[pos] = bitReader.getByte();
        }
        decodedBytes = end;
    }

    /**
     * Reset the decoder parameters to their default value.
     *
     * @param blockNo Current block number.
     */
    public void resetBlock(int blockNo) {
        // Resets the stream state but keeps the window, its size and the tables; initWindow must
        // have run so the length arrays exist. Tree lengths are zeroed because the next block's
        // lengths are deltas against them.
        repOffset2 = 1;
        repOffset1 = 1;
        repOffset0 = 1;
        headerRead = false;
        frameCount = 0;
        blockRemaining = 0;
        blockType = BLOCK_INVALID;
        totalBytes = 0;
        e8Enabled = false;
        windowPos = 0;
        frameOverrun = 0;
        content = null;
        decodedBytes = 0;
        this.blockNo = blockNo;
        Arrays.fill(mainTreeLengths, (short) 0);
        Arrays.fill(secondaryTreeLengths, (short) 0);
        if (content != null) {
            Arrays.fill(content, (byte) 0);
        }
        // previousContent is kept and zeroed, so the next decode reuses it.
        if (previousContent != null) {
            Arrays.fill(previousContent, (byte) 0);
        }
    }

    /**
     * Initialize the decoder with default values and build the first window of bytes.
     * You have to call this method before other LzxDecoder methods.
     *
     * @param windowNumBits Number of bits of window size.
     * @return true if successful.
     */
    public boolean initWindow(int windowNumBits) {
        // The window size uses the argument as given; the range check below only changes the
        // position-slot count, so 17 gives a 131072-byte window with 34 slots.
        int size = 1 << windowNumBits;
        if (windowNumBits < 15 || windowNumBits > 21) {
            windowNumBits = 16;
        }
        // An existing window is reused if it is large enough, while windowSize is still set to the
        // requested size.
        if (window == null || window.length < size) {
            window = new byte[size];
        }
        windowSize = size;
        size = windowNumBits;
        // Position slots: 2 * bits for 15–19, 42 for 20 and 50 for 21.
        if (windowNumBits == 20) {
            size = 42;
        } else if (windowNumBits == 21) {
            size = 50;
        } else {
            size <<= 1;
        }
        // Each table has its direct part plus two entries per symbol for tree nodes; each length
        // array has 64 spare entries.
        preTreeTable = new int[(1 << PRETREE_BITS) + PRETREE_SIZE * 2];
        preTreeLengths = new short[PRETREE_SIZE + 64];
        mainTreeTable = new int[(1 << MAIN_TREE_BITS) + MAIN_TREE_SIZE * 2];
        mainTreeLengths = new short[MAIN_TREE_SIZE + 64];
        secondaryTreeTable = new int[(1 << SECONDARY_TREE_BITS) + SECONDARY_TREE_ELEMENTS * 2];
        secondaryTreeLengths = new short[SECONDARY_TREE_ELEMENTS + 64];
        alignedTreeTable = new int[(1 << ALIGNED_BITS) + ALIGNED_TREE_SIZE * 2];
        alignedTreeLengths = new short[ALIGNED_TREE_SIZE + 64];
        repOffset2 = 1;
        repOffset1 = 1;
        repOffset0 = 1;
        headerRead = false;
        frameCount = 0;
        blockRemaining = 0;
        blockType = BLOCK_INVALID;
        totalBytes = 0;
        e8Enabled = false;
        windowPos = 0;
        frameOverrun = 0;
        blockSizeRaw = 0;
        content = null;
        blockNo = -1;
        // 256 literals plus 8 symbols per slot: 21 bits gives 256 + 400 = 656, and 16 bits gives
        // 512.
        mainLengthLimit = NUM_CHARS + (size << 3);
        return true;
    }
    /**
     * Decompress an aligned offset block into the window.
     *
     * @param toDo number of bytes to fill in the window buffer.
     */
    public boolean decompressAligned(int toDo) {
        long matchOffset;
        int posSlot, mainElement, matchLength, extraBits;
        long r0, r1, r2;

        // Local copies of the offsets are written back only when the whole call succeeds; any
        // failure leaves the fields as they were.
        r0 = repOffset0;
        r1 = repOffset1;
        r2 = repOffset2;

        while (toDo > 0) {
            mainElement = bitReader.decodeHuffman(mainTreeTable, mainTreeLengths,
                    MAIN_TREE_BITS, MAIN_TREE_SIZE);
            // Symbols below 256 are literal bytes.
            if (mainElement < NUM_CHARS) {
                if (windowPos >= windowSize) {
                    return false;
                }
                window[windowPos++] = (byte) mainElement;
                toDo--;
                continue;
            }
            // The low 3 bits hold the length header and the rest hold the position slot; a header
            // of 7 adds a length-tree symbol. Symbol 299 gives 43: header 3, so length 5, and slot
            // 5.
            mainElement -= NUM_CHARS;
            matchLength = mainElement & 7;
            if (7 == matchLength) {
                matchLength += bitReader.decodeHuffman(secondaryTreeTable,
                        secondaryTreeLengths, SECONDARY_TREE_BITS,
                        SECONDARY_TREE_ELEMENTS);
            }
            matchLength += MIN_MATCH;
            posSlot = (mainElement >>> 3);

            // Slots above 2 carry a new offset, base - 2 plus extra bits. With 3 or more extra
            // bits, the low 3 come from the aligned tree. Slot 10 has base 32 and 4 extra bits,
            // giving 30 + (1 read bit << 3) + an aligned symbol.
            if (posSlot > 2) {
                extraBits = EXTRA_BITS_TABLE[posSlot];
                matchOffset = (POSITION_BASE_TABLE[posSlot] - 2);
                if (extraBits > 3) {
                    extraBits -= 3;
                    matchOffset += (bitReader.readBits(extraBits) << 3);
                    int temp = bitReader.decodeHuffman(alignedTreeTable, alignedTreeLengths,
                            ALIGNED_BITS, SECONDARY_TREE_ELEMENTS);
                    matchOffset += temp;
                } else if (3 == extraBits)
                {
                    int temp = bitReader.decodeHuffman(alignedTreeTable, alignedTreeLengths,
                            ALIGNED_BITS, SECONDARY_TREE_ELEMENTS);
                    matchOffset += temp;
                } else if (extraBits > 0) // extraBits is 1 or 2
                {
                    int temp = bitReader.readBits(extraBits);
                    matchOffset += temp;
                } else // (0 == extraBits)
                {
                    // Slot 3 has no extra bits and gives offset 1 (base 3 - 2).
                    matchOffset = 1;
                }
                // Shift the repeated offsets.
                r2 = r1;
                r1 = r0;
                r0 = matchOffset;
            } else if (0 == posSlot) {
                matchOffset = r0;
            } else if (1 == posSlot) {
                matchOffset = r1;
                // Swap the repeated offsets.
                r1 = r0;
                r0 = matchOffset;
            } else // (2 == posSlot)
            {
                matchOffset = r2;
                // Swap the repeated offsets.
                r2 = r0;
                r0 = matchOffset;
            }

            // An offset must lie in 1..windowSize.
            if (matchOffset <= 0 || matchOffset > windowSize) {
                return false;
            }
            int currentWindowPosition = windowPos;//当前数据解压存放的位置
            // src is negative when the match reaches back across the window start; those bytes
            // come from the window's end.
            int src = currentWindowPosition - (int) matchOffset;
            windowPos = currentWindowPosition + matchLength;
            // The match must not run past the window end; this is checked before any byte is
            // copied.
            if (windowPos > windowSize) {
                ErrorInfo.getInstance().report(
                        1, "LZXBlock",
                        "decompressAlignedBlk", "wPos:" + windowPos + " > wSize:" + windowSize);
                return false;
            }
            toDo -= matchLength;

            int dst = currentWindowPosition;


            // Source before the window start wraps around to its end.
            while (src < 0) {
                if (matchLength > 0) {
                    matchLength--;
                    window[dst] = window[windowSize + src];

                    src++;
                    dst++;
                } else {
                    break;
                }
            }
            // Copying byte by byte lets overlapping matches repeat recent output: offset 1 with
            // length 4 writes one byte four times.
            while (matchLength > 0) {
                window[dst] = window[src];

                matchLength--;

                dst++;
                src++;
            }
        }
        decodedBytes = toDo;
        repOffset0 = r0;
        repOffset1 = r1;
        repOffset2 = r2;

        return true;
    }


    /**
     * Block number last passed to decode or resetBlock; -1 after initWindow.
     */
    public int getBlockNo() {
        return blockNo;
    }

    /**
     * The returned array stays intact through the next decode, where it becomes previousContent,
     * and is reused for output by the decode after that.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Decompress a verbatim block into the window.
     *
     * @param toDo number of bytes to fill in the window buffer.
     */
    public boolean decompressVerbatim(int toDo) {
        long matchOffset;
        int posSlot, mainElement, matchLength, extraBits;
        long r0, r1, r2;


        r0 = repOffset0;
        r1 = repOffset1;
        r2 = repOffset2;
        int dst , src;
        while (toDo > 0) {
                mainElement = bitReader.decodeHuffman(mainTreeTable, mainTreeLengths,
                        MAIN_TREE_BITS, MAIN_TREE_SIZE);
                if (mainElement < NUM_CHARS) {
                    if (windowPos >= windowSize) {
                        return false;
                    }
                    window[windowPos++] = (byte) mainElement;
                    toDo--;
                    continue;
                }
                mainElement -= NUM_CHARS;
                matchLength = mainElement & 7;
                if (7 == matchLength) {
                    matchLength += bitReader.decodeHuffman(secondaryTreeTable,
                            secondaryTreeLengths, SECONDARY_TREE_BITS,
                            SECONDARY_TREE_ELEMENTS);
                }
                matchLength += MIN_MATCH;
                posSlot = (mainElement >>> 3);
                // Slot 3 gives offset 1; other slots read all their extra bits straight from the
                // stream, with no aligned tree.
                if (posSlot > 2) {
                    if (3 == posSlot) {
                        matchOffset = 1;
                    } else {
                        extraBits = EXTRA_BITS_TABLE[posSlot];
                        matchOffset = (POSITION_BASE_TABLE[posSlot] - 2)
                                + bitReader.readBits(extraBits);
                    }
                    // Shift the repeated offsets.
                    r2 = r1;
                    r1 = r0;
                    r0 = matchOffset;
                } else if (0 == posSlot) {
                    matchOffset = r0;
                } else if (1 == posSlot) {
                    matchOffset = r1;
                    // Swap the repeated offsets.
                    r1 = r0;
                    r0 = matchOffset;
                } else // (2 == posSlot)
                {
                    matchOffset = r2;
                    // Swap the repeated offsets.
                    r2 = r0;
                    r0 = matchOffset;
                }

                if (matchOffset <= 0 || matchOffset > windowSize) {
                    return false;
                }
                int currentWindowPosition = windowPos;//当前数据解压存放的位置
                src = currentWindowPosition - (int) matchOffset;
                windowPos = currentWindowPosition + matchLength;
                if (windowPos > windowSize) {
                    ErrorInfo.getInstance().report(
                            1, "LZXBlock",
                            "decompressVerbatim", "wPos:" + windowPos + " > wSize:" + windowSize);
                    return false;
                }
                toDo -= matchLength;
                dst = currentWindowPosition;
            // Source before the window start wraps around to its end.
            while (src < 0) {
                if (matchLength > 0) {
                    matchLength--;
                    window[dst] = window[windowSize + src];

                    src++;
                    dst++;
                } else {
                    break;
                }
            }
            while (matchLength > 0) {
                window[dst] = window[src];

                matchLength--;

                dst++;
                src++;
            }
        }
        // Leftover count, 0 or negative, read back by decode.
        decodedBytes = toDo;
            repOffset0 = r0;
            repOffset1 = r1;
            repOffset2 = r2;

        return true;
    }
}
