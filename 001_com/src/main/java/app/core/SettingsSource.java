/*
 * Read-only settings: enabled flag, count, timestamp, limit, named tags.
 */
package app.core;

import java.util.List;

public interface SettingsSource {
    boolean isEnabled();
    int getCount();
    long getTimestamp();
    int getLimit();
    List<String> getTags(String tagName);
}
