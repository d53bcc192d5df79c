/*
 * Returns the device id kept in DeviceIdStore, or generates one with JD.genDistinctId and saves it
 * when none is stored.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drarovex.auth.JD;

public final class DeviceIds {

	public static String getDeviceId(Context context) {

		String deviceId;

		if (DeviceIdStore.load(context) != null && !TextUtils.isEmpty(DeviceIdStore.load(context))) {
			deviceId = DeviceIdStore.load(context);
		} else {
			try {
				deviceId = JD.genDistinctId();
				DeviceIdStore.save(context, deviceId);
			} catch (Exception e) {
				// If generating or saving throws, callers get an empty string rather than null.
				deviceId = "";
				Log.e("DeviceIds", new StringBuilder().append("\u805a\u5178\u751f\u6210genDistinctId\u5931\u8d25").append(e).toString());
			}
		}

		return deviceId;
	}
}
