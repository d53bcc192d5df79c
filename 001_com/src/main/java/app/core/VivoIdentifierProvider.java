/*
 * Provides the device OAID when the system property persist.sys.identifierid.supported equals "1".
 * isEnabled defers to isSupported, which reads that property through the supportedValue LazyValue.
 * resolve queries the vendor identifier content provider and copies the value column of the first
 * row into a new Result.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

/**
 * Reads the OAID from the vivo identifier content provider.
 */
public final class VivoIdentifierProvider implements ContextCheck {
    public static final LazyValue<Boolean> supportedValue = new LazyValue<Boolean>() {
        @Override
        public Boolean compute(Object[] objects) {
            return "1".equals(getSystemProperty("persist.sys.identifierid.supported", "0"));
        }
    };

    @Override
    public boolean isEnabled(Context context) {
        return isSupported();
    }


    @Override
    public Result resolve(Context context) {
        Result result = new Result();
        String oaid = null;

        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if ((cursor != null) && cursor.moveToNext()) {
                    // A missing value column gives index -1, so getString throws and the catch
                    // leaves oaid null; an empty cursor also leaves it null, and a Result is
                    // returned either way.
                    oaid = cursor.getString(cursor.getColumnIndex("value"));
                }
            } catch (Throwable e) {
                ErrorListenerLog.log("", e);
            } finally {
                DeviceUtils.closeQuietly(cursor);
            }
        }

        result.oaid = oaid;
        return result;
    }

    public static boolean isSupported() {
        return supportedValue.get().booleanValue();
    }

    public static String getSystemProperty(String propertyName, String defaultValue) {
        String result = defaultValue;
        try {
            // SystemProperties is a hidden platform class; if calling it throws anything, the
            // caller's default is returned.
            result = SystemProperties.get(propertyName, defaultValue);
        } catch (Throwable ignore) {
        }

        return result;
    }



}
