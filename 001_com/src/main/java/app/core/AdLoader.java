/*
 * Both static loaders ignore every argument and return null, so a caller receives no ad item array
 * and must handle a null result.
 */
package app.core;

import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;

public final class AdLoader {

    /**
     * loadAd takes the same arguments as loadAdBasic plus isImg.
     */
    public static JNIAdItem[] loadAd(
            JNIEventCallback jniEventCallback, int adType, int locationId, int versionId, int size, boolean isTest, boolean isFull, boolean isImg) {
        return null;
    }


    public static JNIAdItem[] loadAdBasic(JNIEventCallback listener, int adType, int locationId, int versionId, int size, boolean isTest, boolean isFull) {
        return null;
    }
}
