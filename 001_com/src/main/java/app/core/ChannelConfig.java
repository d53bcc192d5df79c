package app.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class ChannelConfig {

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;


    public static final String myChannel = "myChannel";
    public static final String moreChannel = "moreChannel";
    public static final String activity = "activity";
    public static final String ext1 = "ext1";

    public static final String timestamp = "timestamp";
    public static final String time = "time";
    public static final String preferenceKey = "preferenceKey";
    public static final String lastSupportVersion = "lastSupportVersion";
    public static final String navList = "navList";

    /**
     * Fields are public and unchecked; null or empty values are kept as given.
     */
    public String title;
    public String label;
    public String keyword;
    public String channelId;
    public String subtitle;
    public String iconUrl;
    public long startTime;
    public long endTime;
    public long updateTime;


    public static class ChannelSearch {
        /**
         * fastjson reads and writes this list under the JSON name channel_ids, so renaming the
         * field does not change the wire format.
         */
        @JSONField(name = "channel_ids")
        public ArrayList<String> channelIds;
    }

}
