/*
 * Network subclass that passes the context and a fixed 0 to NetworkBase.
 */
package app.core;

import android.content.Context;

public class AnetHttpNetwork extends NetworkBase {

    public static final String NETWORK_NAME = "anet.HttpNetwork";

    public AnetHttpNetwork(Context context) {
        super(context, 0);
    }

}
