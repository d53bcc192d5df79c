/*
 * Encodes bytes to standard Base64 text and decodes it back, using the A–Z, a–z, 0–9, '+', '/'
 * alphabet with '=' padding and no line breaks. The static block fills ENCODE_TABLE from index to
 * character and DECODE_TABLE from ASCII code to index, marking every other code -1. encode handles
 * whole 3-byte groups, then pads a 1- or 2-byte tail. decode strips whitespace, requires a
 * multiple of four characters and returns null on any bad character or padding.
 */
package app.core;

public class DesCipherBase64 {
    private static final int BYTE_BITS = 8;
    private static final int SHORT_BITS = 16;
    private static final int NIBBLE_BITS = 4;
    private static final int BLOCK_BITS = 24;
    private static final int HIGH_BIT_MASK = 0xFFFFFF80;
    private static final int ALPHABET_SIZE = 64;
    private static final int ASCII_LIMIT = 128;
    private static final boolean WRAP_LINES = false;
    private static final char PAD_CHAR = '=';
    /**
     * Indexed by char code below 128; entries left as (byte) 0xFF read back as -1, which
     * isValidBase64Char treats as outside the alphabet, '=' included.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_LIMIT];
    private static final char[] ENCODE_TABLE = new char[ALPHABET_SIZE];

    static {
        for (int i = 0; i < ASCII_LIMIT; ++i)
            DECODE_TABLE[i] = (byte) 0xFF;
        // 'A'..'Z' map to 0..25 (65 is 'A'), 'a'..'z' to 26..51 (97 is 'a') and '0'..'9' to 52..61
        // (48 is '0'); for example 'u' is 26 + 117 - 97 = 46.
        for (int i = 'Z'; i >= 'A'; --i)
            DECODE_TABLE[i] = (byte) (i - 65);
        for (int i = 'z'; i >= 'a'; --i)
            DECODE_TABLE[i] = (byte) (26 + i - 97);
        for (int i = '9'; i >= '0'; --i)
            DECODE_TABLE[i] = (byte) (52 + i - 48);
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        for (int i = 0; i <= 25; ++i)
            ENCODE_TABLE[i] = (char) ('A' + i);
        for (int i = 26; i <= 51; ++i)
            ENCODE_TABLE[i] = (char) ('a' + i - 26);
        for (int i = 52; i <= 61; ++i)
            ENCODE_TABLE[i] = (char) ('0' + i - 52);
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Compacts the array in place, moving each non-whitespace char forward, and returns how many
     * were kept; chars past that count are leftovers and must be ignored. A null array gives 0.
     */
    private static int removeWhitespace(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int users = 0;
        for (int i = 0, length = chars.length; i < length; i++) {
            if (!isWhitespace(chars[i])) {
                chars[users++] = chars[i];
            }
        }
        return users;
    }

    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private static boolean isPadChar(char ch) {
        return ch == PAD_CHAR;
    }

    @SuppressWarnings("unused")
    public static String encode(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        } else {
            // 3 input bytes are 24 bits and become 4 chars, so fewerThan24bits is 0, 8 or 16, and
            // a nonzero remainder adds one padded quartet; 4 bytes are 32 bits, one triplet with
            // remainder 8, so two quartets and eight chars.
            int lengthDataBits = binaryData.length * BYTE_BITS;
            if (lengthDataBits == 0) {
                return "";
            } else {
                int fewerThan24bits = lengthDataBits % BLOCK_BITS;
                int numberTriplets = lengthDataBits / BLOCK_BITS;
                int numberQuartet = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
                char[] encodedData = null;
                encodedData = new char[NIBBLE_BITS * numberQuartet];
                int encodedIndex = 0;
                int dataIndex = 0;

                for (int i = 0; i < numberTriplets; ++i) {
                    byte b1 = binaryData[dataIndex++];
                    byte b2 = binaryData[dataIndex++];
                    byte b3 = binaryData[dataIndex++];
                    byte l0 = (byte) (b2 & 15);
                    byte l1 = (byte) (b1 & 3);
                    // Bytes are signed and >> keeps the sign, so a negative byte shifts in high
                    // ones; XOR 192 clears bits 6 and 7 and the byte cast drops the rest. For
                    // 0x80, -128 >> 2 is 0xFFFFFFE0, XOR 192 leaves 0x20 after the cast, index 32.
                    int c0 = b1 >> 2;
                    if ((HIGH_BIT_MASK & b1) != 0) {
                        c0 ^= 192;
                    }

                    byte digitIndex0 = (byte) c0;
                    // Same sign fix for the high nibble of b2: XOR 240 clears bits 4 to 7, leaving
                    // 0..15.
                    int c1 = b2 >> NIBBLE_BITS;
                    int c2 = 0;
                    if ((HIGH_BIT_MASK & b2) != 0) {
                        c1 = c1 ^ 240;
                    }

                    byte digitIndex1 = (byte) c1;
                    // b3 >> 6 takes its top two bits; for a negative byte XOR 252 clears bits 2 to
                    // 7, leaving 0..3.
                    if ((HIGH_BIT_MASK & b3) == 0) {
                        c2 = b3 >> 6;
                    } else {
                        c2 = b3 >> 6 ^ 252;
                    }

                    byte digitIndex2 = (byte) c2;
                    int l1Shifted = l1 << 4;
                    // The four indexes are the top 6 bits of b1, the low 2 bits of b1 above b2's
                    // high nibble, b2's low nibble above b3's top 2 bits, and b3's low 6 bits. For
                    // "Man" (77, 97, 110) they are 19, 22, 5, 46, giving "TWFu".
                    byte digitIndex3 = (byte) (l1Shifted | digitIndex1);
                    byte digitIndex10 = (byte) (l0 << 2 | digitIndex2);
                    byte digitIndex11 = (byte) (b3 & 63);
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex0];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex3];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex10];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex11];
                }

                // One leftover byte yields two chars and two pads, the second char holding its low
                // 2 bits shifted up; 77 alone gives indexes 19 and 16, so "TQ==".
                if (fewerThan24bits == BYTE_BITS) {
                    byte b1 = binaryData[dataIndex];
                    byte l1 = (byte) (b1 & 3);
                    int c0 = b1 >> 2;
                    if ((HIGH_BIT_MASK & b1) != 0) {
                        c0 ^= 192;
                    }

                    byte digitIndex0 = (byte) c0;
                    int l1Shifted = l1 << 4;
                    byte digitIndex10 = (byte) l1Shifted;
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex0];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex10];
                    encodedData[encodedIndex++] = PAD_CHAR;
                    encodedData[encodedIndex++] = PAD_CHAR;
                } else if (fewerThan24bits == SHORT_BITS) {
                    byte b1 = binaryData[dataIndex];
                    byte b2 = binaryData[dataIndex + 1];
                    byte l0 = (byte) (b2 & 15);
                    byte l1 = (byte) (b1 & 3);
                    int c0 = b1 >> 2;
                    if ((HIGH_BIT_MASK & b1) != 0) {
                        c0 ^= 192;
                    }

                    byte digitIndex0 = (byte) c0;
                    int c1 = b2 >> NIBBLE_BITS;
                    if ((HIGH_BIT_MASK & b2) != 0) {
                        c1 = c1 ^ 0xFFFFFFF0;
                    }

                    byte digitIndex1 = (byte) c1;
                    int l1Shifted = l1 << 4;
                    byte digitIndex3 = (byte) (l1Shifted | digitIndex1);
                    int l0Shifted = l0 << 2;
                    byte digitIndex11 = (byte) l0Shifted;
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex0];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex3];
                    encodedData[encodedIndex++] = ENCODE_TABLE[digitIndex11];
                    encodedData[encodedIndex++] = PAD_CHAR;
                }

                String result = new String(encodedData);
                return result;
            }
        }
    }

    public static byte[] decode(String encoded) {

        if (encoded == null) {
            return null;
        } else {

            char[] base64Data = encoded.toCharArray();
            // Space, CR, LF and tab are dropped before the length check, so wrapped input still
            // decodes; any other stray char causes a length or character error and null.
            int realLength = removeWhitespace(base64Data);
            if (realLength % 4 != 0) {
                return null;
            } else {
                int numberQuadruple = realLength / 4;
                // Empty or all-whitespace input gives an empty array, not null.
                if (numberQuadruple == 0) {
                    return new byte[0];
                } else {
                    int encodedIndex = 0;
                    int dataIndex = 0;
                    // Sized as if no quad were padded; the padded paths below copy into a shorter
                    // array instead.
                    byte[] decodedData = new byte[numberQuadruple * 3];

                    char ch;
                    // Every quad but the last must be four alphabet chars, so '=' anywhere earlier
                    // makes the result null.
                    for (int i = 0; i < numberQuadruple - 1; ++i) {
                        ch = base64Data[encodedIndex++];
                        char ch1 = base64Data[encodedIndex++];
                        char ch2 = base64Data[encodedIndex++];
                        char ch3 = base64Data[encodedIndex++];
                        if (isValidBase64Char(ch) && isValidBase64Char(ch1) && isValidBase64Char(ch2) && isValidBase64Char(ch3)) {

                            int d0 = DECODE_TABLE[ch];
                            int d1 = DECODE_TABLE[ch1];
                            int d2 = DECODE_TABLE[ch2];
                            int d3 = DECODE_TABLE[ch3];
                            // Rebuilds 3 bytes from four 6-bit values: for "TWFu", 19 << 2 | 22 >>
                            // 4 = 77, (22 & 15) << 4 | 5 >> 2 = 97, and 5 << 6 | 46 = 366, which
                            // the byte cast turns into 110.
                            decodedData[dataIndex++] = (byte) (d0 << 2 | d1 >> NIBBLE_BITS);
                            decodedData[dataIndex++] = (byte) ((d1 & 15) << NIBBLE_BITS | d2 >> 2 & 15);
                            decodedData[dataIndex++] = (byte) (d2 << 6 | d3);
                        } else {
                            return null;
                        }
                    }
                    if (isValidBase64Char(base64Data[encodedIndex]) && isValidBase64Char(base64Data[encodedIndex + 1])) {

                        int d0 = DECODE_TABLE[base64Data[encodedIndex]];
                        int d1 = DECODE_TABLE[base64Data[encodedIndex + 1]];
                        ch = base64Data[encodedIndex + 2];
                        char lastCh = base64Data[encodedIndex + 3];
                        byte[] result;
                        // 去掉末尾补位后的数据长度
                        int fullLength = 3 * (numberQuadruple - 1);
                        if (isValidBase64Char(ch) && isValidBase64Char(lastCh)) {

                            int d2 = DECODE_TABLE[ch];
                            int d3 = DECODE_TABLE[lastCh];
                            decodedData[dataIndex++] = (byte) (d0 << 2 | d1 >> NIBBLE_BITS);
                            decodedData[dataIndex++] = (byte) ((d1 & 15) << NIBBLE_BITS | d2 >> 2 & 15);
                            decodedData[dataIndex++] = (byte) (d3 | d2 << 6);
                        } else if (isPadChar(ch) && isPadChar(lastCh)) {
                            // With "==" only d0 and the top 2 bits of d1 carry data, so any set
                            // low bits in d1 are rejected; for "TQ==", d1 is 16, low nibble 0,
                            // byte 77.
                            if ((d1 & 15) != 0) {
                                return null;
                            }

                            result = new byte[fullLength + 1];
                            System.arraycopy(decodedData, 0, result, 0, fullLength);
                            result[dataIndex++] = (byte) (d0 << 2 | d1 >> NIBBLE_BITS);
                            return result;
                        } else {
                            // One pad: the third char must be in the alphabet and the fourth '=';
                            // a pad in third place followed by a letter lands here and returns
                            // null.
                            if (!isValidBase64Char(ch) || !isPadChar(lastCh)) {
                                return null;
                            }

                            int d2 = DECODE_TABLE[ch];
                            // The low 2 bits of d2 fall outside the two output bytes, so they must
                            // be zero.
                            if ((d2 & 3) != 0) {
                                return null;
                            }

                            result = new byte[fullLength + 2];
                            System.arraycopy(decodedData, 0, result, 0, fullLength);
                            result[dataIndex++] = (byte) (d0 << 2 | d1 >> NIBBLE_BITS);
                            result[dataIndex++] = (byte) ((d1 & 15) << NIBBLE_BITS | d2 >> 2 & 15);
                            return result;
                        }
                    } else {
                        return null;
                    }

                    // Reached only when the last quad had no padding, so the full-size array is
                    // returned as is.
                    return decodedData;
                }
            }
        }
    }

    /**
     * Codes at or above 128 lie outside the table and are rejected before indexing.
     */
    private static boolean isValidBase64Char(char ch) {
        if (ch >= 128) {
            return false;
        } else {
            return DECODE_TABLE[ch] != -1;
        }
    }
}
