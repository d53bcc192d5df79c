/*
 * Converts between byte arrays and the standard Base64 alphabet with '=' padding and no line
 * breaks. A static initializer fills DECODE_TABLE (ASCII code to 6-bit value, -1 for anything
 * outside the alphabet) and ENCODE_TABLE (6-bit value to character) before either public method
 * runs. encode packs each three bytes into four characters and pads the final group; decode strips
 * whitespace, requires a multiple of four characters, and returns null for malformed input rather
 * than throwing.
 */
package app.core;

public class PushMessageBase64 {
    private static final boolean LINE_BREAKS = false;
    private static final int BITS_PER_GROUP = 24;
    private static final int BITS_PER_BYTE = 8;
    private static final int BITS_PER_NIBBLE = 4;
    private static final int BITS_PER_SHORT = 16;
    private static final char PAD_CHAR = '=';
    private static final byte[] DECODE_TABLE = new byte[128];
    private static final char[] ENCODE_TABLE = new char[64];
    private static final int SIGN_BIT_MASK = -128;
    private static final int LOOKUP_LENGTH = 64;
    private static final int BASE_LENGTH = 128;

    static {
        // Every code starts as -1 so isBase64Char rejects anything not set below, including '='.
        int i;
        for(i = 0; i < 128; ++i) {
            DECODE_TABLE[i] = -1;
        }

        // Uppercase letters take 0-25, lowercase 26-51, digits 52-61, then '+' and '/' take 62 and
        // 63.
        for(i = 65; i <= 90; ++i) {
            DECODE_TABLE[i] = (byte)(i - 65);
        }

        for(i = 97; i <= 122; ++i) {
            DECODE_TABLE[i] = (byte)(i - 97 + 26);
        }

        for(i = 48; i <= 57; ++i) {
            DECODE_TABLE[i] = (byte)(i - 48 + 52);
        }

        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;
        i = 0;

        int j;
        // ENCODE_TABLE is the inverse mapping, filled in the same order.
        for(; i <= 25; ++i) {
            ENCODE_TABLE[i] = (char)(65 + i);
        }

        j = 26;

        int k;
        for(k = 0; j <= 51; ++j) {
            ENCODE_TABLE[j] = (char)(97 + k);
            ++k;
        }

        k = 52;
        j = 0;

        while(k <= 61) {
            ENCODE_TABLE[k] = (char)(48 + j);
            ++k;
            ++j;
        }

        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }

    private static boolean isWhitespace(char c) {
        return c == 32 || c == 13 || c == 10 || c == 9;
    }

    private static boolean isPad(char c) {
        return c == 61;
    }

    /**
     * Compacts the array in place by dropping whitespace and returns the new length.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null) {
            return 0;
        } else {
            // Characters past the returned count are left as they were; callers must read only up
            // to it.
            int writeIndex = 0;
            int count = 0;
            int length = data.length;

            for(int readIndex = 0; readIndex < length; ++readIndex) {
                if (!isWhitespace(data[readIndex])) {
                    data[writeIndex++] = data[readIndex];
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * The c < 128 test keeps the table lookup in bounds for non-ASCII characters.
     */
    private static boolean isBase64Char(char c) {
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Output size follows from the bit count: 5 bytes are 40 bits, one full 24-bit triplet
        // plus 16 leftover bits, so two quartets of 8 characters, the last ending in one '='.
        int lengthDataBits = data.length * 8;
        if (lengthDataBits == 0) {
            return "";
        }
        int fewerThan24Bits = lengthDataBits % 24;
        int numberTriplets = lengthDataBits / 24;
        int numberQuartets = fewerThan24Bits != 0 ? numberTriplets + 1 : numberTriplets;
        char[] encoded = new char[4 * numberQuartets];
        int dataIndex = 0;
        int encodedIndex = 0;

        for (int i = 0; i < numberTriplets; i++) {
            byte b1 = data[dataIndex++];
            byte b2 = data[dataIndex++];
            byte b3 = data[dataIndex++];
            // low2 and low1 are the bits of b2 and b1 that spill into the next output character.
            byte low2 = (byte) (b2 & 15);
            byte low1 = (byte) (b1 & 3);
            // unsigned right shifts of the signed bytes
            byte val1 = (byte) ((b1 & -128) != 0 ? b1 >> 2 ^ 192 : b1 >> 2);
            byte val2 = (byte) ((b2 & -128) != 0 ? b2 >> 4 ^ 240 : b2 >> 4);
            byte val3 = (byte) ((b3 & -128) != 0 ? b3 >> 6 ^ 252 : b3 >> 6);
            encoded[encodedIndex++] = ENCODE_TABLE[val1];
            encoded[encodedIndex++] = ENCODE_TABLE[low1 << 4 | val2];
            encoded[encodedIndex++] = ENCODE_TABLE[low2 << 2 | val3];
            encoded[encodedIndex++] = ENCODE_TABLE[b3 & 63];
        }

        // One leftover byte: its top six bits and its low two bits shifted up give two characters,
        // followed by two pad characters.
        if (fewerThan24Bits == 8) {
            byte b1 = data[dataIndex];
            byte low1 = (byte) (b1 & 3);
            byte val1 = (byte) ((b1 & -128) != 0 ? b1 >> 2 ^ 192 : b1 >> 2);
            encoded[encodedIndex++] = ENCODE_TABLE[val1];
            encoded[encodedIndex++] = ENCODE_TABLE[low1 << 4];
            encoded[encodedIndex++] = '=';
            encoded[encodedIndex] = '=';
        } else if (fewerThan24Bits == 16) {
            byte b1 = data[dataIndex++];
            byte b2 = data[dataIndex];
            byte low2 = (byte) (b2 & 15);
            byte low1 = (byte) (b1 & 3);
            byte val1 = (byte) ((b1 & -128) != 0 ? b1 >> 2 ^ 192 : b1 >> 2);
            byte val2 = (byte) ((b2 & -128) != 0 ? b2 >> 4 ^ 240 : b2 >> 4);
            encoded[encodedIndex++] = ENCODE_TABLE[val1];
            encoded[encodedIndex++] = ENCODE_TABLE[val2 | low1 << 4];
            encoded[encodedIndex++] = ENCODE_TABLE[low2 << 2];
            encoded[encodedIndex] = '=';
        }

        return new String(encoded);
    }

    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        char[] base64Data = encoded.toCharArray();
        // Whitespace is dropped first, so length counts only the remaining characters; "QQ=" has
        // length 3 and is rejected.
        int length = removeWhitespace(base64Data);
        if (length % 4 != 0) {
            return null;
        }
        int numberQuadruple = length / 4;
        // Empty or all-whitespace input decodes to an empty array, not null.
        if (numberQuadruple == 0) {
            return new byte[0];
        }
        // Sized for full groups; the padded cases below copy into a shorter array.
        byte[] decodedData = new byte[numberQuadruple * 3];
        int i = 0;
        int dataIndex = 0;
        int decodedIndex = 0;

        // all groups but the last carry no padding
        for (; i < numberQuadruple - 1; i++) {
            char d1 = base64Data[dataIndex++];
            if (!isBase64Char(d1)) {
                return null;
            }
            char d2 = base64Data[dataIndex++];
            if (!isBase64Char(d2)) {
                return null;
            }
            char d3 = base64Data[dataIndex++];
            if (!isBase64Char(d3)) {
                return null;
            }
            char d4 = base64Data[dataIndex++];
            if (!isBase64Char(d4)) {
                return null;
            }
            byte b1 = DECODE_TABLE[d1];
            byte b2 = DECODE_TABLE[d2];
            byte b3 = DECODE_TABLE[d3];
            byte b4 = DECODE_TABLE[d4];
            // Four 6-bit values become three bytes: b1 with b2's top two bits, b2's low four with
            // b3's top four, b3's low two with b4.
            decodedData[decodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[decodedIndex++] = (byte) ((b2 & 15) << 4 | b3 >> 2 & 15);
            decodedData[decodedIndex++] = (byte) (b3 << 6 | b4);
        }

        char d1 = base64Data[dataIndex++];
        if (!isBase64Char(d1)) {
            return null;
        }
        char d2 = base64Data[dataIndex++];
        if (!isBase64Char(d2)) {
            return null;
        }
        byte b1 = DECODE_TABLE[d1];
        byte b2 = DECODE_TABLE[d2];
        char d3 = base64Data[dataIndex++];
        char d4 = base64Data[dataIndex];
        // The last group is either complete or ends in one or two '=', each handled by its own
        // branch; any other mix, such as '=' before a letter, returns null.
        if (isBase64Char(d3) && isBase64Char(d4)) {
            byte b3 = DECODE_TABLE[d3];
            byte b4 = DECODE_TABLE[d4];
            decodedData[decodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[decodedIndex++] = (byte) ((b2 & 15) << 4 | b3 >> 2 & 15);
            decodedData[decodedIndex] = (byte) (b4 | b3 << 6);
            return decodedData;
        }
        if (isPad(d3) && isPad(d4)) {
            // With two pads only 8 bits are used, so b2's low four bits must be zero; for "QQ==",
            // b1 = b2 = 16 passes and yields the byte 65.
            if ((b2 & 15) != 0) {
                return null;
            }
            byte[] result = new byte[i * 3 + 1];
            System.arraycopy(decodedData, 0, result, 0, i * 3);
            // decodedIndex equals i * 3 here, the first slot after the copied full groups.
            result[decodedIndex] = (byte) (b1 << 2 | b2 >> 4);
            return result;
        }
        if (isBase64Char(d3) && isPad(d4)) {
            byte b3 = DECODE_TABLE[d3];
            // With one pad 16 bits are used, so b3's low two bits must be zero.
            if ((b3 & 3) != 0) {
                return null;
            }
            byte[] result = new byte[i * 3 + 2];
            System.arraycopy(decodedData, 0, result, 0, i * 3);
            result[decodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            result[decodedIndex] = (byte) (b3 >> 2 & 15 | (b2 & 15) << 4);
            return result;
        }
        return null;
    }
}
