/*
 * Byte size units whose exponent is the power of 1024 that each one stands for.
 */
package app.core;

public enum ByteUnit {
    B(0), KB(1), MB(2), GB(3), TB(4), PB(5);
    public long cachedBytes = -1;
    public int exponent;

    ByteUnit(int exponent) {
        this.exponent = exponent;
    }

    /**
     * Multiplies by 1024 exponent times and caches the result, e.g. MB gives 1048576; B gives 1.
     */
    public long toBytes() {
        if (cachedBytes > 0) return cachedBytes;
        long ans = 1;
        for (int i = 0; i < exponent; i++) ans *= 1024;
        cachedBytes = ans;
        return cachedBytes;
    }
}
