/*
 * A configuration built from a mutable Builder. The constructor copies only the timeout and the
 * callback, and the builder's timeout defaults to 60000 ms, one minute.
 */
package app.core;

public class TimingConfig {
    public long timeoutMs;

    public TimingCallback callback;

    public TimingConfig(Builder builder) {
        timeoutMs = builder.timeoutMs;
        callback = builder.callback;
    }

    public static final class Builder {
        public boolean enabled = false;
        public long timeoutMs = 60000;
        public boolean strict = false;
        public boolean autoStart = true;

        public TimingCallback callback;

        public Builder() {
        }
    }
}
