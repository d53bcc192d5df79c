package app.core;

/** Fits bytes to a key length. */
public class KeyLengthPadder {

    /** The first length bytes of data, padded with zeros when data is shorter. */
    public static byte[] transform(byte[] data, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, Math.min(data.length, length));
        return out;
    }
}
