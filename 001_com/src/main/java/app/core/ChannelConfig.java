/*
 * A plain data holder for one channel's settings and display text, with three int type codes,
 * shared key-name string constants, and a nested holder for a list of channel ids. It has only
 * public fields and no behavior.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class ChannelConfig {

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;


    public String myChannel;
    public String moreChannel;
    public String activity;
    public String ext1;
    public String ext2;

    public long timestamp;
    /**
     * This and the other static constants are fixed key names shared by all instances, not
     * per-object state.
     */
    public static final String time = "time";
    public String preferenceKey;
    public static final String lastSupportVersion = "lastSupportVersion";
    public static final String navList = "navList";

    public String title;
    public String label;
    public String keyword;
    public String channelId;
    public String subtitle;
    public String iconUrl;
    public long startTime;
    public long endTime;
    public long updateTime;


    public static class ChannelIds {
        /**
         * fastjson reads and writes this list under the JSON key "channel_ids" rather than the
         * field name.
         */
        @JSONField(name = "channel_ids")
        public ArrayList<String> ids;
    }

}
