/*
 * A single static flag; volatile makes each write visible across threads.
 */
package app.core;

/**
 * 全局开关标志。
 */
public class BackChannelConfig {
    public static volatile boolean enabled;
}
