/*
 * Declares a single operation that maps one byte array to another.
 */
package app.core;

/** 字节数组转换接口 */
public interface ByteTransform {
    byte[] transform(byte[] originData);
}
