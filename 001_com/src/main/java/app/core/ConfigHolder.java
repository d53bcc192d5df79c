/*
 * Shared mutable settings held in one static instance: a set of timestamp stores, a reporter
 * config and numeric limits.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;

public class ConfigHolder {
    public Set<TimestampStore> timestamps = new HashSet<>();

    public ReporterConfig reporterConfig;

    public int maxSize = 80;

    public int threadCount = 5;

    public int retryCount = -1;

    public volatile static ConfigHolder instance = new ConfigHolder();
}
