// Stand-in for the app-open attribution SDK whose init the start calls.
package app.core;

import android.content.Context;

/** Stand-in for the app-open attribution SDK whose init the start calls: it keeps the context it is given. */
public class AppOpenHelper {
    public static Context context;

    public static void init(Object config, Context appContext) {
        context = appContext;
    }
}
