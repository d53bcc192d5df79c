package app.core;

import android.content.Context;

/**
 * Network quality: 3 fast (Wi-Fi, LTE), 2 medium (3G), 1 slow (2G or a network of no known kind), 0 no network.
 */
public class NetworkLevel {

    public static int getNetworkLevel(Context context) {
        int type = NetworkUtils.getNetworkType(context);
        if (type == NetworkUtils.NET_TYPE_0) {
            return 0;
        }
        if (type == NetworkUtils.NET_TYPE_4 || NetworkUtils.isLte(context)) {
            return 3;
        }
        return NetworkUtils.is3GOrAbove(context) ? 2 : 1;
    }
}
