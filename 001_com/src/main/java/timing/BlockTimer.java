/*
 * Measures how long a block takes by taking two clock readings around a single invoke call. If the
 * block throws, the exception propagates and no duration is returned.
 */
package timing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * information: 执行耗时统计
 */

public final class BlockTimer {
    /**
     * 以纳秒为单位统计处理数据耗时
     */
    public static final long measureNanos(@NotNull Function0<Unit> block) {
        // nanoTime only has meaning as a difference between two readings, which is how it is used
        // here.
        long start = System.nanoTime();
        block.invoke();
        long end = System.nanoTime();
        return end - start;
    }


    /**
     * 以毫秒为单位统计处理数据耗时
     */
    public static final long measureMillis(@NotNull Function0<Unit> block) {
        long start = System.currentTimeMillis();
        block.invoke();
        long end = System.currentTimeMillis();
        return end - start;
    }
}
