/*
 * Keeps one Android Context in a public static field; the getter returns whatever was last
 * assigned, or null before any assignment.
 */
package app.core;

import android.content.Context;

public class AppContextHolder {

    public static Context context;

    public static Context getAppContext() {
        return context;
    }

}
