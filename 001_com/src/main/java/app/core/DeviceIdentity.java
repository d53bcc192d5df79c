package app.core;

import android.content.Context;

import com.torbedor.iReader.app.DeviceInfor;

/** The device's identity for local file names (sign backup, message cache): the app's device id. */
public class DeviceIdentity {

    public static String getIdentity(Context context) {
        return DeviceInfor.getDeviceId();
    }
}
