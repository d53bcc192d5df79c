/*
 * Static holder for the Application object and an initialized flag; callers assign both public
 * fields directly, and the getters only read them.
 */
package app.core;

import android.app.Application;

public class ApplicationHolder {
    public static boolean       initialized;
    public static Application application;

    public static boolean isInitialized() {
        return initialized;
    }

    public static Application getApplication() {return application;}
}
