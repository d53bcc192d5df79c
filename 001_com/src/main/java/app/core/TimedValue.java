/*
 * Pairs a string with the wall-clock time in milliseconds at which it was wrapped.
 */
package app.core;

public class TimedValue {

    /**
     * 当前存储的数据
     */
     public String value;

    /**
     * 创建时的时间戳
     */
     public long timestamp;

    /**
     * 创建一个新值
     *
     * @param value     要保存的数据
     */
    public static TimedValue of(String value) {
        TimedValue timed = new TimedValue();
        timed.value = value;
        // The timestamp is taken at creation, so the value's age is currentTimeMillis minus
        // timestamp.
        timed.timestamp = System.currentTimeMillis();
        return timed;
    }
}
