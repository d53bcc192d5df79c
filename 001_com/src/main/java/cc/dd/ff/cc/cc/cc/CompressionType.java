/*
 * Lists compression choices; the integer given to each constant is not stored.
 */
package cc.dd.ff.cc.cc.cc;

public enum CompressionType {
    NONE(0),
    GZIP(1),
    DEFLATER(2);

    CompressionType(int value) {}
}
