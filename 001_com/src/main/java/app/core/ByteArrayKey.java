/*
 * Wraps a byte array so it can serve as a hash key compared by content. The constructor copies the
 * input, so later writes to the caller's array cannot change the key's hash or equality.
 */
package app.core;

import java.util.Arrays;

public final class ByteArrayKey {
    public final byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ByteArrayKey)) {
            return false;
        }

        return Arrays.equals(bytes, ((ByteArrayKey) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Each byte is masked to 0..255 and printed without a leading zero. So {0x01,0x23} and
        // {0x12,0x03} both print "0x123", and the text cannot be turned back into the bytes.
        for (byte b : bytes) {
            sb.append(Integer.toHexString(b & 0xff));
        }
        return sb.toString();
    }
}
