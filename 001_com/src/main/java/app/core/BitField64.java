package app.core;

/**
 * 64位标志位工具类
 *
 * <p>使用一个64位的 long 类型值来存储多个标志位，每个标志位占用一个字节。
 * 提供设置、获取和检查标志位的便捷方法。
 */
public final class BitField64
{
    /**
     * 存储标志位的64位长整型值
     */
    public long value;

    /**
     * 构造函数，初始化值为0
     */
    public BitField64()
    {
        this.value = 0L;
    }

    /**
     * 构造函数，使用指定值初始化
     *
     * @param value 初始值
     */
    public BitField64(long value)
    {
        this.value = value;
    }

    /**
     * 获取当前64位值
     *
     * @return 64位标志位值
     */
    public final long get()
    {
        return this.value;
    }

    /**
     * 设置64位值
     *
     * @param aBitsToSet 要设置的64位值
     */
    public final void set(long aBitsToSet)
    {
        this.value = aBitsToSet;
    }

    /**
     * 获取指定索引位置的字节值
     *
     * @param index 字节索引（0-7）
     * @return 该字节位置的值（0-255）
     */
    public final int getByte(int index)
    {
        // Each index selects 8 bits, so index 2 shifts by 16 and reads bits 16-23. A long shift
        // uses only the low 6 bits, so index 8 reads the same byte as index 0.
        long shiftSize = (long)((index) << 3);
        return (int)((this.value >> shiftSize) & 0xFF);
    }

    /**
     * 设置指定索引位置的字节值
     *
     * @param index  字节索引（0-7）
     * @param aByte  要设置的字节值
     */
    public final void setByte(int index, int aByte)
    {
        long shiftAmount = (long)(index << 3);
        long clearMask = 0xFFL << shiftAmount;
        // The target byte is cleared first so old bits cannot survive the OR. Only the low 8 bits
        // of aByte are kept, so 0x1FF stores 0xFF.
        this.value &= (long)~clearMask;
        this.value |= (long)(((long)(aByte & 0xFF)) << shiftAmount);
    }

    /**
     * 设置指定索引位置的标志位
     *
     * @param index       字节索引（0-7）
     * @param aFlagToSet  是否设置为true（1）或false（0）
     */
    public final void setFlag(int index, boolean aFlagToSet)
    {
        setByte(index, aFlagToSet ? 1 : 0);
    }

    /**
     * 检查指定索引位置的标志位是否被设置
     *
     * @param index 字节索引（0-7）
     * @return 如果该位置被设置为1返回true，否则返回false
     */
    public final boolean isFlagSet(int index)
    {
        // Only a byte of exactly 1 counts as set, so 2 reads false.
        return (1 == getByte(index));
    }

}
