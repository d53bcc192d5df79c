package wire;

import java.io.IOException;

public final class WireOutputStream {
  public final byte[] buffer; // 缓冲区
  public final int limit; // 边界位置
  public int position; // 当前位置

  /**
   * 构造函数
   *
   * @param buffer 缓冲区
   * @param offset 偏移量
   * @param length 长度
   */
  public WireOutputStream(byte[] buffer, int offset, int length) {
    this.buffer = buffer;
    position = offset;
    limit = offset + length;
  }

  /**
   * 创建输出流
   *
   * @param buffer 缓冲区
   * @return OutputStream 输出流
   */
  public static WireOutputStream wrap(byte[] buffer) {
    return wrapRange(buffer, 0, buffer.length);
  }

  /**
   * 创建指定范围的输出流
   *
   * @param buffer 缓冲区
   * @param offset 偏移量
   * @param length 长度
   * @return OutputStream 输出流
   */
  public static WireOutputStream wrapRange(byte[] buffer, int offset, int length) {
    return new WireOutputStream(buffer, offset, length);
  }

  /**
   * 计算整数变长编码长度
   *
   * @param i 整数
   * @return 编码长度
   */
  public static int computeVarint32Size(int i) {
    if ((i & (0xffffffff << 7)) == 0) {
      return 1;
    }
    if ((i & (0xffffffff << 14)) == 0) {
      return 2;
    }
    if ((i & (0xffffffff << 21)) == 0) {
      return 3;
    }
    if ((i & (0xffffffff << 28)) == 0) {
      return 4;
    }
    return 5;
  }

  /**
   * 计算长整数变长编码长度
   *
   * @param i 长整数
   * @return 编码长度
   */
  public static int computeVarint64Size(long i) {
    if ((i & (0xffffffffffffffffL << 7)) == 0) {
      return 1;
    }
    if ((i & (0xffffffffffffffffL << 14)) == 0) {
      return 2;
    }
    if ((i & (0xffffffffffffffffL << 21)) == 0) {
      return 3;
    }
    if ((i & (0xffffffffffffffffL << 28)) == 0) {
      return 4;
    }
    if ((i & (0xffffffffffffffffL << 35)) == 0) {
      return 5;
    }
    if ((i & (0xffffffffffffffffL << 42)) == 0) {
      return 6;
    }
    if ((i & (0xffffffffffffffffL << 49)) == 0) {
      return 7;
    }
    if ((i & (0xffffffffffffffffL << 56)) == 0) {
      return 8;
    }
    if ((i & (0xffffffffffffffffL << 63)) == 0) {
      return 9;
    }
    return 10;
  }

  /**
   * 计算有符号整数编码长度，负数按10字节计算
   *
   * @param i 整数
   * @return 编码长度
   */
  public static int computeInt32SizeNoTag(int i) {
    if (i >= 0) {
      return computeVarint32Size(i);
    }
    return 10;
  }

  /**
   * 计算有符号长整数编码长度，负数按10字节计算
   *
   * @param l 长整数
   * @return 编码长度
   */
  public static int computeInt64SizeNoTag(long l) {
    if (l >= 0L) {
      return computeVarint64Size(l);
    }
    return 10;
  }

  /**
   * 计算标签编码长度
   *
   * @param fieldNumber 字段编号
   * @param wireType 编码类型
   * @return 编码长度
   */
  public static int computeTagSize(int fieldNumber, WireType wireType) {
    return computeInt32SizeNoTag(makeTag(fieldNumber, wireType));
  }

  /**
   * 计算带编号的变长编码长度
   *
   * @param fieldNumber 字段编号
   * @return 编码长度
   */
  public static int computeVarintFieldSize(int fieldNumber) {
    return computeVarint32Size(makeTag(fieldNumber, WireType.VARINT));
  }

  /**
   * 构建标签
   *
   * @param fieldNumber 字段编号
   * @param wireType 编码类型
   * @return 整数标签
   */
  public static int makeTag(int fieldNumber, WireType wireType) {
    return (fieldNumber << 3) | wireType.getValue();
  }

  /**
   * 计算长度头编码长度
   *
   * @param fieldNumber 字段编号
   * @param length 长度
   * @return 编码长度
   */
  public static int computeLengthHeaderSize(int fieldNumber, int length) {
    return computeTagSize(fieldNumber, WireType.LENGTH_DELIMITED) + computeInt32SizeNoTag(length);
  }

  /**
   * 计算length编码长度
   *
   * @param fieldNumber 字段编号
   * @param length 长度
   * @return 编码长度
   */
  public static int computeLengthDelimitedSize(int fieldNumber, int length) {
    return computeTagSize(fieldNumber, WireType.LENGTH_DELIMITED)
        + computeInt32SizeNoTag(length) + length;
  }

  /**
   * 编码带标签和长度的消息
   *
   * @param fieldNumber 字段编号
   * @param buffer 缓冲区
   * @param position 位置
   * @param length 长度
   * @return 编码内容的字节数
   */
  public static int encodeLengthDelimited(int fieldNumber, byte[] buffer, int position, int length) {
    int start = position;
    // 编码标签头
    position += encodeTag(fieldNumber, WireType.LENGTH_DELIMITED, buffer, position);

    // 编码长度
    int length2 = encodeVarint64(length, buffer, position);
    position += length2;
    return position - start;
  }

  /**
   * 编码标签
   *
   * @param fieldNumber 字段编号
   * @param wireType 编码类型
   * @param buffer 缓冲区
   * @param offset 偏移量
   * @return 字节数
   */
  public static int encodeTag(int fieldNumber, WireType wireType, byte[] buffer, int offset) {
    return encodeVarint64(makeTag(fieldNumber, wireType), buffer, offset);
  }

  /**
   * 对长整数变长编码
   *
   * @param i 长整数
   * @param buffer 缓冲区
   * @param offset 偏移量
   * @return 编码的字节数
   */
  public static int encodeVarint64(long i, byte[] buffer, int offset) {
    int originalOffset = offset;
    while (true) {
      if ((i & ~0x7F) == 0) {
        buffer[offset++] = (byte) i;
        return offset - originalOffset; // 没有更多需要编码的字节
      } else {
        // 编码下7位，加上标志位
        buffer[offset++] = (byte) ((i & 0x7F) | 0x80);
        i >>>= 7; // 右移7位
      }
    }
  }

  /**
   * 写入32位小端编码
   *
   * @param i 整数
   * @throws IOException 异常
   */
  public void writeFixed32Le(int i) throws IOException {
    writeByteValue(i & 0xFF);
    writeByteValue((i >> 8) & 0xFF);
    writeByteValue((i >> 16) & 0xFF);
    writeByteValue((i >> 24) & 0xFF);
  }

  /**
   * 写入64位小端编码
   *
   * @param l 长整数
   * @throws IOException 异常
   */
  public void writeFixed64Le(long l) throws IOException {
    writeByteValue(((int) l) & 0xFF);
    writeByteValue(((int) (l >> 8)) & 0xFF);
    writeByteValue(((int) (l >> 16)) & 0xFF);
    writeByteValue(((int) (l >> 24)) & 0xFF);
    writeByteValue(((int) (l >> 32)) & 0xFF);
    writeByteValue(((int) (l >> 40)) & 0xFF);
    writeByteValue(((int) (l >> 48)) & 0xFF);
    writeByteValue(((int) (l >> 56)) & 0xFF);
  }

  /**
   * 写入一个字节
   *
   * @param b 字节
   * @throws IOException 异常
   */
  public void writeRawByte(byte b) throws IOException {
    if (position == limit) {
      throw new IOException("Out of space: position=" + position + ", limit=" + limit);
    }
    buffer[position++] = b;
  }

  /**
   * 写入一个字节整数
   *
   * @param value 字节整数
   * @throws IOException 异常
   */
  public void writeByteValue(int value) throws IOException {
    writeRawByte((byte) value);
  }

  /**
   * 写入字节数组
   *
   * @param values 字节数组
   * @throws IOException 异常
   */
  public void writeRawBytes(byte[] values) throws IOException {
    writeRawBytesRange(values, 0, values.length);
  }

  /**
   * 指定范围写入字节
   *
   * @param bytes 字节数组
   * @param offset 起始位置
   * @param length 长度
   * @throws IOException 异常
   */
  public void writeRawBytesRange(byte[] bytes, int offset, int length) throws IOException {
    if (limit - position < length) {
      throw new IOException("Out of space: position=" + position + ", limit=" + limit);
    }
    System.arraycopy(bytes, offset, buffer, position, length);
    position += length;
  }

  /**
   * 写入非标签整数
   *
   * @param i 整数
   * @throws IOException 异常
   */
  public void writeInt32NoTag(int i) throws IOException {
    if (i >= 0) {
      writeVarint32(i);
    } else {
      // 必须符号扩展为64位
      writeVarint64(i);
    }
  }

  /**
   * 写入标签
   *
   * @param fieldNumber 字段编号
   * @param wireType 编码类型
   * @throws IOException 异常
   */
  public void writeTag(int fieldNumber, WireType wireType) throws IOException {
    writeVarint32(makeTag(fieldNumber, wireType));
  }

  /**
   * 写入变长编码的整数
   *
   * @param i 整数
   * @throws IOException 异常
   */
  public void writeVarint32(int i) throws IOException {
    while (true) {
      if ((i & ~0x7F) == 0) {
        writeByteValue(i);
        return;
      } else {
        writeByteValue((i & 0x7F) | 0x80);
        i >>>= 7;
      }
    }
  }

  /**
   * 写入变长编码的长整数
   *
   * @param i 长整数
   * @throws IOException 异常
   */
  public void writeVarint64(long i) throws IOException {
    while (true) {
      if ((i & ~0x7FL) == 0) {
        writeByteValue((int) i);
        return;
      } else {
        writeByteValue(((int) i & 0x7F) | 0x80);
        i >>>= 7;
      }
    }
  }

  /**
   * 计算zigzag编码
   *
   * @param n 整数
   * @return zigzag
   */
  public static int zigZag32(int n) {
    return (n << 1) ^ (n >> 31);
  }

  /**
   * 计算长整数zigzag编码
   *
   * @param n 长整数
   * @return zigzag
   */
  public static long zigZag64(long n) {
    return (n << 1) ^ (n >> 63);
  }
}
