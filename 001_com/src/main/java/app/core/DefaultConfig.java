/*
 * Fixed SettingsSource where every getter returns a constant: the shared DEFAULT_TAGS list for any
 * input, limit 15, count 4, timestamp 600, and disabled.
 */
package app.core;

import java.util.List;

public class DefaultConfig implements SettingsSource {
    @Override
    public List<String> getTags(String str) {
        return ConfigConstants.DEFAULT_TAGS;
    }

    @Override
    public int getLimit() {
        return 15;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public long getTimestamp() {
        return 600;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
