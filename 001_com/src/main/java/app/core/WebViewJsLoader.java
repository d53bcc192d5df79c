/*
 * Loads AES-encrypted JavaScript from assets or a file path, decrypts it with ApiConfig's key and
 * wraps it into one javascript: URL for a WebView. buildInjection calls readBytes and then
 * decrypt, keeping the site SDK and bridge scripts in static fields. Each script is reloaded only
 * while its cached text is empty.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * WebView JS 加载器。
 * 从 assets 或本地文件读取加密的 JS 文件，进行 AES 解密，
 * 构建注入到 WebView 中的 JavaScript 代码。
 */
public class WebViewJsLoader {

    public static String jsBridgeUrl = "";
    public static String bridgeJs = "";
    public static String siteSdkJs = "";

    // 读取文件
    public static byte[] readBytes(Context context, String fileName, boolean isAssets){
        // Open or read failures are swallowed, so the result may be empty or hold only the bytes
        // read before the error.
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            if (isAssets) {
                is = context.getAssets().open(fileName);
            } else {
                is = new FileInputStream(fileName);
            }
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }
        return bos.toByteArray();
    }

    // AES 解密
    public static String decrypt(byte[] bytes, String key) {
        String decrypted = "";
        try {
            byte[] raw = new byte[0];
            try {
                // The key must give 16, 24 or 32 bytes in the default charset; any failure, a null
                // key included, leaves raw empty and yields "".
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                raw = cipher.doFinal(bytes);
            } catch (Exception ignored) {
            }
            decrypted = new String(raw);
        } catch (Exception ignored) {

        }

        return decrypted;
    }

    /**
     * 构建要注入到 WebView 的 JavaScript 代码。
     */
    public static String buildInjection(Context context, String filePath, String s, boolean isInject) {

        // The first successful load fixes the site SDK source; later calls with another filePath
        // reuse it until isInject false clears it.
        if (TextUtils.isEmpty(siteSdkJs)) {
            if (TextUtils.isEmpty(filePath)) {
                byte[] bytesTmp = readBytes(context, "webview_monitor_js_file/hybrid-rangers-site-sdk.js", true);
                siteSdkJs = decrypt(bytesTmp, ApiConfig.getJsDecryptKey());
            } else {
                byte[] bytesTmp = readBytes(context, filePath, false);
                siteSdkJs = decrypt(bytesTmp, ApiConfig.getJsDecryptKey());
            }
        }

        if (TextUtils.isEmpty(bridgeJs)) {
            byte[] bytesTmp = readBytes(context, "webview_monitor_js_file/hybrid_bridge.js", true);
            bridgeJs = decrypt(bytesTmp, ApiConfig.getJsDecryptKey());
        }

        // s is pasted into the function body as code after both scripts; null becomes empty.
        jsBridgeUrl = s;

        if (s == null) {
            jsBridgeUrl = "";
        }

        // Clearing siteSdkJs forces a reload on the next call, while bridgeJs stays cached and is
        // still emitted.
        if (!isInject) {
            siteSdkJs = "";
            jsBridgeUrl = "";
        }

        return " javascript:(" + "  function(){ " + siteSdkJs + bridgeJs + jsBridgeUrl + " } " + " )() ";
    }
}
