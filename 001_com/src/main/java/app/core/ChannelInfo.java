/*
 * Pairs a channel string with a map of extra string entries in final fields; the map is kept as
 * the reference passed in.
 */
package app.core;

import java.util.Map;

public class ChannelInfo {
	private final String channel;
    private final Map<String, String> extraInfo;

    public ChannelInfo(String channel, Map<String, String> extraInfo) {
        this.channel = channel;
        this.extraInfo = extraInfo;
    }

    public String getChannel() {
        return channel;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }
}
