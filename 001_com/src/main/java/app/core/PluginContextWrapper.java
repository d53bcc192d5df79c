/*
 * Wraps a Context so that getResources returns the application context's resources and
 * getClassLoader returns the base context's class loader, both captured once at construction.
 * Static helpers forward application lifecycle calls to APP and set a named field by reflection.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import java.lang.reflect.Field;

public class PluginContextWrapper extends ContextWrapper {
    public Resources resources = null;
    public ClassLoader classLoader = null;

    public PluginContextWrapper(Context base) {
        super(base);
        resources = base.getApplicationContext().getResources();
        classLoader = base.getClassLoader();
    }

    // Sets the field on every class in the hierarchy that declares it
    public static void setPrivateField(Object obj, String fieldName, Object value) {
        if (obj != null && !TextUtils.isEmpty(fieldName)) {
            // Walking up from the runtime class, each level is tried on its own. A missing field
            // or a failed set is ignored, and a null object or an empty name does nothing.
            for (Class n = obj.getClass(); n != null; n = n.getSuperclass()) {
                try {
                    Field f = n.getDeclaredField(fieldName);
                    if (f != null) {
                        f.setAccessible(true);
                        f.set(obj, value);
                    }
                } catch (Throwable ignored) {
                }

            }
        }
    }

    public static void onApplicationCreated(Application application) {
        APP.onApplicationCreated(application);
    }

    public static void onApplicationAttachBaseContext(Application application) {
        APP.onApplicationAttachBaseContext(application);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public Resources getResources() {
        return resources;
    }
}
