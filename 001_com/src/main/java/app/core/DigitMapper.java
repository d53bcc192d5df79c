/*
 * Reversibly scrambles the ASCII digits of a string. encode prepends "__" and maps each digit n to
 * 7n mod 10. decode drops that prefix and maps each digit n to 3n mod 10, which undoes encode
 * because 21n mod 10 equals n. Characters outside '0'..'9', including other Unicode digits, are
 * copied unchanged in both directions, and a null input yields an empty string.
 */
package app.core;

/**
 * 数字映射工具类。
 * 提供字符串中数字字符的变换编码和解码功能，用于数据混淆和还原。
 */
public class DigitMapper {

    /**
     * Prepended by encode even to an empty input, so the output is never empty for non-null text.
     */
    private static final String PREFIX = "__";

    /**
     * 将字符串编码为混淆后的字符串。
     */
    public static String encode(String text) {

        if (text == null) {
            return "";
        }

        int len = text.length();
        StringBuilder sb = new StringBuilder(len);

        sb.append(PREFIX);

        for (int i = 0; i < len; i++) {

            char c = text.charAt(i);

            if (c >= '0' && c <= '9') {

                int n = c - '0';

                // Since complement gives 10 - n, this equals 7n mod 10: '2' becomes 8*3=24, so
                // '4'; '0' stays '0'.
                int newNum = (complement(n) * 3) % 10;

                sb.append(String.valueOf(newNum));

            } else {
                sb.append(String.valueOf(c));
            }
        }

        return sb.toString();
    }

    /**
     * 将编码后的字符串解码还原。
     */
    public static String decode(String encodedStr) {

        if (encodedStr == null) {
            return "";
        }

        // 检查并去除前缀
        if (encodedStr.startsWith(PREFIX)) {
            // startsWith guarantees indexOf returns 0, so only the two leading characters are cut;
            // an input without the prefix is still decoded digit by digit.
            int idx = encodedStr.indexOf(PREFIX);
            encodedStr = encodedStr.substring(idx + PREFIX.length());
        }

        int len = encodedStr.length();
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {

            char c = encodedStr.charAt(i);

            // 如果是数字，进行反向转换
            if (c >= '0' && c <= '9') {
                int n = c - '0'; // 提取数值

                // Reverses encode's map: '4' gives multiplySeven 8, then complement 2, recovering
                // the original '2'.
                int originalValue = complement(multiplySeven(n));

                sb.append(String.valueOf((char)(originalValue + '0')));
            } else {

                sb.append(String.valueOf(c));
            }
        }

        return sb.toString();
    }

    // 内部算法：先乘以7取个位，再取补数
    private static int mapDigit(int n) {
        return complement(multiplySeven(n));
    }

    // 返回 7 * n 的个位数
    private static int multiplySeven(int n) {
        int val = 0;
        switch (n) {
            case 1: val = 7; break;
            case 2: val = 4; break;
            case 3: val = 1; break;
            case 4: val = 8; break;
            case 5: val = 5; break;
            case 6: val = 2; break;
            case 7: val = 9; break;
            case 8: val = 6; break;
            case 9: val = 3; break;
            default: val = 0; break;
        }
        return val;
    }

    // 1..9 映射为 10 - val，其余为 0
    private static int complement(int val) {

        int retVal = 0;

        switch (val) {
            case 1: retVal = 9; break;
            case 2: retVal = 8; break;
            case 3: retVal = 7; break;
            case 4: retVal = 6; break;
            case 5: retVal = 5; break;
            case 6: retVal = 4; break;
            case 7: retVal = 3; break;
            case 8: retVal = 2; break;
            case 9: retVal = 1; break;
            default: retVal = 0; break;
        }

        return retVal;
    }
}
