package com.torbedor.iReader.core.softUpdate;

import android.content.Context;

/**
 * The soft-update manager under the name its callers use.
 */
public class SoftUpdateHelper extends SoftUpdateManager {

	public static void handleUpdate(Context context) {
		handleUpdateClick(context);
	}
}
