/*
 * Passes a byte array and its full length to EncryptorUtil.search.
 */
package app.core;

import com.bytedance.applog.encryptor.EncryptorUtil;

public class EncryptorHelper {
    public static byte[] encrypt(byte[] content) {
        return EncryptorUtil.search(content, content.length);
    }
}
