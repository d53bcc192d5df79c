/*
 * Converts between byte arrays and Base64 text built on the alphabet in ENCODE_TABLE, with '='
 * padding. A static block fills both lookup tables once. encode turns each three bytes into four
 * characters and pads the tail. decode strips whitespace, requires a length that is a multiple of
 * four, checks every character and rebuilds the bytes. Both methods return null for null input.
 * decode also returns null when a character or the padding is invalid.
 */
package com.torbedor.iReader.tools;

public class BASE64 {
    private static final int BITS_PER_BYTE = 8;
    private static final int BITS_PER_TWO_BYTES = 16;
    private static final int BYTES_PER_QUAD = 4;
    private static final int BITS_PER_GROUP = 24;
    private static final int HIGH_BIT_MASK = -128;
    private static final char PAD_CHAR = '=';
    private static final boolean UNUSED_FLAG = false;
    private static final int ENCODE_TABLE_SIZE = 64;
    private static final int DECODE_TABLE_SIZE = 128;
    /**
     * The table is indexed by character code below 128; -1 marks a code outside the alphabet.
     */
    private static final byte[] DECODE_TABLE = new byte[128];
    private static final char[] ENCODE_TABLE = new char[64];

    static {
        int i;
        // Every entry starts at -1, so codes not set below stay invalid for isDecodable.
        for (i = 0; i < 128; ++i) {
            DECODE_TABLE[i] = -1;
        }

        // Each decode loop inverts the matching encode loop, so DECODE_TABLE[ENCODE_TABLE[k]] == k
        // for every k from 0 to 63. For instance, 'A' + 16 is written at ENCODE_TABLE[16] and
        // decodes back to 16.
        for (i = 90; i >= 65; --i) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }

        for (i = 122; i >= 97; --i) {
            DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }

        for (i = 57; i >= 48; --i) {
            DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }

        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;

        int count;
        for (i = 0; i <= 25; ++i) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        i = 26;

        for (count = 0; i <= 51; ++count) {
            ENCODE_TABLE[i] = (char) ('a' + count);
            ++i;
        }

        i = 52;

        for (count = 0; i <= 61; ++count) {
            ENCODE_TABLE[i] = (char) ('0' + count);
            ++i;
        }

        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }

    /**
     * Compacts the array in place: kept characters shift forward, and the return value is the new
     * logical length. Entries past that length are stale, and decode ignores them.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null) {
            return 0;
        } else {
            int newSize = 0;
            int len = data.length;

            for (int i = 0; i < len; ++i) {
                if (!isWhitespace(data[i])) {
                    data[newSize++] = data[i];
                }
            }

            return newSize;
        }
    }

    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        } else {
            char[] base64Data = encoded.toCharArray();
            int len = removeWhitespace(base64Data);
            // Length is counted after whitespace is removed. An empty or whitespace-only string
            // passes here and yields an empty array below.
            if (len % 4 != 0) {
                return null;
            } else {
                int numberQuadruple = len / 4;
                if (numberQuadruple == 0) {
                    return new byte[0];
                } else {
                    byte[] decodedData = new byte[numberQuadruple * 3];

                    byte last2 = 0;
                    byte last = 0;
                    byte lastB2 = 0;
                    int i = 0;
                    int dataIndex = 0;
                    int encodedIndex = 0;

                    // all quadruples except the last one carry no padding
                    for (int fullQuads = numberQuadruple - 1; i < fullQuads; ++i) {
                        char b1 = base64Data[dataIndex++];
                        char b2 = base64Data[dataIndex++];
                        char b3 = base64Data[dataIndex++];
                        char b4 = base64Data[dataIndex++];
                        // A padding character inside any quad but the last fails isDecodable, so
                        // decode returns null.
                        if (!isDecodable(b1) || !isDecodable(b2) || !isDecodable(b3) || !isDecodable(b4)) {
                            return null;
                        }

                        byte v1 = DECODE_TABLE[b1];
                        byte v2 = DECODE_TABLE[b2];
                        byte v3 = DECODE_TABLE[b3];
                        byte v4 = DECODE_TABLE[b4];
                        // Four 6-bit values pack into three bytes: v1's six bits plus v2's top
                        // two, then v2's low four plus v3's top four, then v3's low two plus v4.
                        // The casts drop bits shifted past eight; for example, 63 << 6 = 4032
                        // keeps its low bits, 192.
                        decodedData[encodedIndex++] = (byte) (v1 << 2 | v2 >> 4);
                        decodedData[encodedIndex++] = (byte) ((v2 & 15) << 4 | v3 >> 2 & 15);
                        decodedData[encodedIndex++] = (byte) (v3 << 6 | v4);
                    }

                    // Padding may appear only in the third and fourth places of the last quad; the
                    // first two characters must be from the alphabet.
                    char lastChar1 = base64Data[dataIndex++];
                    char lastChar2 = base64Data[dataIndex++];
                    if (isDecodable(lastChar1) && isDecodable(lastChar2)) {
                        byte lastB1 = DECODE_TABLE[lastChar1];
                        lastB2 = DECODE_TABLE[lastChar2];
                        char lastChar3 = base64Data[dataIndex++];
                        char lastChar4 = base64Data[dataIndex++];
                        if (isDecodable(lastChar3) && isDecodable(lastChar4)) {
                            last2 = DECODE_TABLE[lastChar3];
                            last = DECODE_TABLE[lastChar4];
                            decodedData[encodedIndex++] = (byte) (lastB1 << 2 | lastB2 >> 4);
                            decodedData[encodedIndex++] = (byte) ((lastB2 & 15) << 4 | last2 >> 2 & 15);
                            decodedData[encodedIndex++] = (byte) (last | last2 << 6);
                            return decodedData;
                        } else if (isPadChar(lastChar3) && isPadChar(lastChar4)) {
                            // This rejects a second character whose low bits one output byte
                            // cannot hold. Trace "QQ==": both values are 16, 16 & 15 is 0, and the
                            // byte is 16 << 2 | 16 >> 4 = 65.
                            if ((lastB2 & 15) != 0) {
                                return null;
                            }

                            byte[] result = new byte[i * 3 + 1];
                            System.arraycopy(decodedData, 0, result, 0, i * 3);
                            result[encodedIndex] = (byte) (lastB1 << 2 | lastB2 >> 4);
                            return result;
                        } else if (!isPadChar(lastChar3) && isPadChar(lastChar4)) {
                            last2 = DECODE_TABLE[lastChar3];
                            // With one pad, the third value's low two bits would be dropped, so
                            // they must be zero.
                            if ((last2 & 3) != 0) {
                                return null;
                            }

                            byte[] result = new byte[i * 3 + 2];
                            System.arraycopy(decodedData, 0, result, 0, i * 3);
                            result[encodedIndex] = (byte) (lastB1 << 2 | lastB2 >> 4);
                            result[encodedIndex + 1] = (byte) (last2 >> 2 & 15 | (lastB2 & 15) << 4);
                            return result;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int lengthDataBits = data.length * 8;
            if (lengthDataBits == 0) {
                return "";
            } else {
                // The remainder is 0, 8 or 16 bits, because the bit count is a multiple of eight;
                // a nonzero remainder adds one padded quartet. For 4 bytes: 32 bits, one triplet,
                // remainder 8, two quartets, eight characters.
                int fewerThan24bits = lengthDataBits % 24;
                int numberTriplets = lengthDataBits / 24;
                int numberQuartet = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
                char[] encodedData = new char[numberQuartet * 4];

                int encodedIndex = 0;
                int j = 0;
                int dataIndex = 0;

                byte first;
                byte second;
                byte third;
                for (; j < numberTriplets; encodedIndex += 4) {
                    first = data[dataIndex++];
                    second = data[dataIndex++];
                    third = data[dataIndex++];
                    byte secondLow = (byte) (second & 15);
                    byte firstLow = (byte) (first & 3);
                    // A negative byte sign-extends, so first >> 2 has ones in its top bits. The
                    // XOR with 192 clears the two that land inside the byte: for first = -1,
                    // (byte) (-1 ^ 192) = 63. The 240 and 252 masks below work the same way.
                    byte firstHigh = (first & -128) == 0 ? (byte) (first >> 2) : (byte) (first >> 2 ^ 192);
                    byte secondHigh = (second & -128) == 0 ? (byte) (second >> 4) : (byte) (second >> 4 ^ 240);
                    byte thirdHigh = (third & -128) == 0 ? (byte) (third >> 6) : (byte) (third >> 6 ^ 252);
                    encodedData[encodedIndex] = ENCODE_TABLE[firstHigh];
                    encodedData[encodedIndex + 1] = ENCODE_TABLE[firstLow << 4 | secondHigh];
                    encodedData[encodedIndex + 2] = ENCODE_TABLE[secondLow << 2 | thirdHigh];
                    encodedData[encodedIndex + 3] = ENCODE_TABLE[third & 63];
                    ++j;
                }

                // For one leftover byte, the second character holds the byte's low two bits above
                // four zero bits, then come two pads. Char 61 is the '=' that isPadChar tests.
                if (fewerThan24bits == 8) {
                    first = data[dataIndex];
                    byte firstLow = (byte) (first & 3);
                    byte firstHigh = (first & -128) == 0 ? (byte) (first >> 2) : (byte) (first >> 2 ^ 192);
                    encodedData[encodedIndex] = ENCODE_TABLE[firstHigh];
                    encodedData[encodedIndex + 1] = ENCODE_TABLE[firstLow << 4];
                    encodedData[encodedIndex + 2] = 61;
                    encodedData[encodedIndex + 3] = 61;
                } else if (fewerThan24bits == 16) {
                    first = data[dataIndex];
                    second = data[dataIndex + 1];
                    byte secondLow = (byte) (second & 15);
                    byte firstLow = (byte) (first & 3);
                    byte firstHigh = (first & -128) == 0 ? (byte) (first >> 2) : (byte) (first >> 2 ^ 192);
                    byte secondHigh = (second & -128) == 0 ? (byte) (second >> 4) : (byte) (second >> 4 ^ 240);
                    encodedData[encodedIndex] = ENCODE_TABLE[firstHigh];
                    encodedData[encodedIndex + 1] = ENCODE_TABLE[firstLow << 4 | secondHigh];
                    encodedData[encodedIndex + 2] = ENCODE_TABLE[secondLow << 2];
                    encodedData[encodedIndex + 3] = 61;
                }

                return new String(encodedData);
            }
        }
    }

    private static boolean isDecodable(char c) {
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    private static boolean isWhitespace(char c) {
        // Only these four codes are skipped. Any other character outside the alphabet stays and
        // makes decode return null.
        return c == 32 || c == 13 || c == 10 || c == 9;
    }

    private static boolean isPadChar(char c) {
        return c == '=';
    }
}
