package app.core;

import com.torbedor.iReader.app.APP;

/** Shows a text resource as a toast. */
public class ToastHelper {

    public static void show(int resId) {
        APP.showToast(resId);
    }
}
