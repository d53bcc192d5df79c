// Stand-in for the app-log encryptor (com.bytedance.applog.encryptor.EncryptorUtil): no native cipher here, so it answers null (the callers then send nothing encrypted).
package com.bytedance.applog.encryptor;

public final class EncryptorUtil {
    private EncryptorUtil() {
    }

    public static byte[] search(byte[] content, int length) {
        return null;
    }
}
