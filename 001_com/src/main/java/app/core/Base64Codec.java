package app.core;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编解码工具类
 *
 * <p>提供 Base64 编码与解码功能，支持字符串和字节数组的转换。
 * 使用静态查找表实现编解码，字符串编码使用 UTF-8 字符集。
 */
public class Base64Codec
{
    // 用于将 6-bit 索引值转换为 Base64 字符
    private static final char[] ENCODE_TABLE = new char[64];
    
    // 用于将 Base64 字符转换为 6-bit 索引值
    // ENCODE_TABLE 的逆映射
    private static final byte[] DECODE_TABLE = new byte[128];
    
    /**
     * 字符集名称，默认 UTF-8
     */
    public static final String CHARSET_NAME = "UTF-8";
    
    /**
     * Builds the standard Base64 alphabet in index order: A-Z are 0-25, a-z are 26-51, digits are
     * 52-61, '+' is 62 and '/' is 63.
     */
    static
    {
        char c;
        int index = 0;
        
        // 遍历大写字母 A-Z
        for (c = 'A'; c <= 'Z'; c = (char) (c + 1), index++)
        {
            ENCODE_TABLE[index] = c;
        }
        
        // 遍历小写字母 a-z
        for (c = 'a'; c <= 'z'; c = (char) (c + 1), index++)
        {
            ENCODE_TABLE[index] = c;
        }
        
        // 遍历数字 0-9
        for (c = '0'; c <= '9'; c = (char) (c + 1), index++)
        {
            ENCODE_TABLE[index] = c;
        }
        
        // 添加特殊字符 + 和 /
        ENCODE_TABLE[index] = '+';
        ENCODE_TABLE[index + 1] = '/';
        
        // 初始化解码表为无效值 -1
        int i = 0;
        // Every code point below 128 starts as -1, so any character outside the alphabet,
        // including '=', is rejected on decode.
        while (i < DECODE_TABLE.length)
        {
            DECODE_TABLE[i] = -1;
            i++;
        }
        
        // 构建 Char -> Byte 的查找表
        for (i = 0; i < 64; i++)
        {
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }
    
    /**
     * 将字节数组编码为 Base64 字符数组
     *
     * @param aData 待编码的字节数组
     * @return Base64 编码后的字符数组
     */
    public static char[] encode(byte[] aData)
    {
        // A null array throws NullPointerException, and an empty array gives an empty result.
        return encodeBytes(aData, aData.length);
    }
    
    /**
     * 将指定长度的字节数组编码为 Base64 字符数组
     *
     * @param aData   待编码的字节数组
     * @param dataLen 要编码的数据长度
     * @return Base64 编码后的字符数组
     */
    public static char[] encodeBytes(byte[] aData, int dataLen)
    {
        // 计算填充字符 ('=') 的起始位置
        int padPos = (dataLen * 4 + 2) / 3;
        // 计算输出字符所需的空间量
        char[] out = new char[(dataLen + 2) / 3 * 4];
        // dataLen must not exceed aData.length. Output is always a multiple of 4: 1 byte gives
        // padPos 2 (two '='), 2 bytes give padPos 3 (one '='), and 3 bytes give padPos 4 (no '=').
        int in = 0;
        int out1 = 0;
        
        // 每次处理 3 个字节，转换为 4 个 Base64 字符
        while (in < dataLen)
        {
            int i0 = aData[in++] & 255;
            // Bytes past dataLen count as zero so the last group splits normally, and their
            // positions become '=' below.
            int i1 = in < dataLen ? aData[in++] & 255 : 0;
            int i2 = in < dataLen ? aData[in++] & 255 : 0;
            // Splits 24 bits into four 6-bit indices. For example, bytes 0x4D 0x61 0x6E give 19,
            // 22, 5 and 46, which is "TWFu".
            int o0 = i0 >>> 2;
            int o1 = (i0 & 3) << 4 | i1 >>> 4;
            int o2 = (i1 & 15) << 2 | i2 >>> 6;
            int o3 = i2 & 63;
            out[out1++] = ENCODE_TABLE[o0];
            out[out1++] = ENCODE_TABLE[o1];
            // 如果需要，添加填充字符
            out[out1] = out1 < padPos ? ENCODE_TABLE[o2] : '=';
            out1++;
            out[out1] = out1 < padPos ? ENCODE_TABLE[o3] : '=';
            out1++;
        }
        return out;
    }
    
    /**
     * 将字符串编码为 Base64 字符串
     *
     * @param aData 待编码的字符串
     * @return Base64 编码后的字符串
     */
    public static String encodeString(String aData)
    {
        try
        {
            // Text is encoded as UTF-8 first, and a null string throws NullPointerException.
            return new String(encode(aData.getBytes(CHARSET_NAME)));
        }
        catch (UnsupportedEncodingException e)
        {
            CrashLogger.report(e);
            // The failure is reported and an empty string comes back instead of an exception.
            return "";
        }
    }
    
    /**
     * 将 Base64 字符串解码为字符串
     *
     * @param aData Base64 编码的字符串
     * @return 解码后的字符串
     */
    public static String decodeString(String aData)
    {
        try
        {
            // The decoded bytes become text using UTF-8.
            return new String(decodeBytes(aData), CHARSET_NAME);
        }
        catch (UnsupportedEncodingException e)
        {
            CrashLogger.report(e);
            return "";
        }
    }
    
    /**
     * 将 Base64 字符数组解码为字节数组
     *
     * @param aBase64 Base64 编码的字符数组
     * @return 解码后的字节数组
     */
    public static byte[] decodeChars(char[] aBase64)
    {
        int aLen = aBase64.length;
        // Input must be whole 4-character groups, padding included, or this throws before anything
        // is decoded.
        if (aLen % 4 != 0)
        {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        
        // 去除尾部填充字符 '='
        while (aLen > 0 && aBase64[aLen - 1] == '=')
        {
            // All trailing '=' are dropped, so the remaining length counts data characters only.
            aLen--;
        }
        // Each data character carries 6 bits, so 2 give 1 byte and 3 give 2. For example, 6 data
        // characters give (6*3)/4 = 4 bytes.
        int oLen = (aLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        
        // 每次处理 4 个 Base64 字符，转换为 3 个字节
        while (ip < aLen)
        {
            int i0 = ip + 1;
            char c0 = aBase64[ip];
            int i1 = i0 + 1;
            char c1 = aBase64[i0];
            char c2;
            if (i1 < aLen)
            {
                c2 = aBase64[i1++];
            }
            else
            {
                // A missing third or fourth character decodes as 'A', which is zero bits.
                c2 = 'A';
            }
            char c3;
            if (i1 < aLen)
            {
                c3 = aBase64[i1++];
            }
            else
            {
                c3 = 'A';
            }
            ip = i1;
            // 验证字符是否在有效范围内
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
            {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            // The range check above must come first because DECODE_TABLE has only 128 entries.
            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            // 验证解码结果是否有效
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
            {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 15) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            // 将解码结果写入输出数组
            int op2 = op + 1;
            out[op] = (byte) o0;
            // Writes stop at oLen, so the zero bits standing in for padding never reach the
            // output.
            if (op2 < oLen)
            {
                out[op2] = (byte) o1;
                op2++;
            }
            if (op2 < oLen)
            {
                out[op2] = (byte) o2;
                op = op2 + 1;
            }
            else
            {
                op = op2;
            }
        }
        // Empty input, or input made only of '=', gives an empty array.
        return out;
    }
    
    /**
     * 将 Base64 字符串解码为字节数组
     *
     * @param aStr Base64 编码的字符串
     * @return 解码后的字节数组
     */
    public static byte[] decodeBytes(String aStr)
    {
        return decodeChars(aStr.toCharArray());
    }
}
