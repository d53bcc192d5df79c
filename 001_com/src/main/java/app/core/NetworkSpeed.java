/*
 * Two network speed levels with a label and numeric code.
 */
package app.core;

/**
 * 网络类型
 */
public enum NetworkSpeed {
    Slow("弱网络", 1),
    Fast("强网络", 5);
    private final String desc;
    private final int code;

    NetworkSpeed(String desc, int code) {
        this.desc = desc;
        this.code = code;
    }

    public static NetworkSpeed fromCode(int code) {
        // Only 1 maps to Slow; any other code, such as 0 or 3, gives Fast.
        return code == 1 ? Slow : Fast;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return this.desc;
    }
}
