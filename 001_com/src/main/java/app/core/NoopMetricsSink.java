package app.core;

/**
 * MetricsSink that records nothing. setEnabled and reset do nothing, and every getter returns 0
 * whatever happened.
 */
public class NoopMetricsSink implements MetricsSink {
    @Override public void setEnabled(boolean enabled) { }
    @Override public long getBytesSent() { return 0; }
    @Override public long getBytesReceived() { return 0; }
    @Override public long getRequestCount() { return 0; }
    @Override public long getErrorCount() { return 0; }
    @Override public long getLatency() { return 0; }
    @Override public long getTimeouts() { return 0; }
    @Override public void reset() { }
    @Override public long getStartTime() { return 0; }
    @Override public long getEndTime() { return 0; }
    @Override public long getTotalCount() { return 0; }
}
