/*
 * Looks up two stored entries, under keys "upc" and "isc", for a given channel in the av storage
 * that getStatInfo returns, and copies each entry's k() string into an Info; getDefaultChannel
 * does the same for the entry from storage.a().
 */
package app.core;

import android.content.Context;

import com.baidu.mobstat.av;

public class ChannelInfoHelper {

    public static class Info {
        public String upc;
        public String isc;
    }

    public static Info getChannelInfo(Context ctx, String channel) {
        // Either Info field stays null when its entry is missing.
        av storage = getStatInfo(ctx);
        Info info = new Info();
        av.a it = storage.a(channel, "upc");
        if (it != null) {
            info.upc = it.k();
        }
        it = storage.a(channel, "isc");
        if (it != null) {
            info.isc = it.k();
        }
        return info;
    }

    public static String getDefaultChannel(Context ctx) {
        av.a it = getStatInfo(ctx).a();

        return it != null ? it.k() : null;
    }

    private static av getStatInfo(Context ctx) {
        com.baidu.android.common.util.search.s(ctx);
        return com.baidu.android.common.util.search.judian(ctx).b();
    }
}
