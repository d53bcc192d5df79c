package app.core;

import android.app.Application;

import com.torbedor.iReader.app.APP;

/** Hands the application to APP as its context as soon as the base context is attached. */
public class AppAttacher {

    public static void attach(Application application) {
        APP.setmAppContext(application);
    }
}
