/*
 * Reads the asset apmplus_hybrid/apmplus.hybrid.cn.js into a static cache and returns it wrapped
 * as a self-invoking "javascript:" string.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class HybridScriptLoader {
    public static String cachedScript = "";

    public static String load(Context context) {
        // If nothing was read before, the cache is still empty and this call tries the asset
        // again.
        if (TextUtils.isEmpty(cachedScript)) {
            InputStream inputStream = null;
            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                final AssetManager assetManager = context.getAssets();
                inputStream = assetManager.open("apmplus_hybrid/apmplus.hybrid.cn.js");
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (Exception ignored) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Bytes are turned into text with the platform default charset, and whatever was read
            // before an exception is cached as well.
            cachedScript = outputStream.toString();
        }

        return " javascript:( " + " function(){ " +
                cachedScript + " } " +
                " )() ";
    }
}
