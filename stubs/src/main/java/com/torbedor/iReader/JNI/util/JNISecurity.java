// Stand-in for the native security-hash library (absent): signs with a key made once per run.
package com.torbedor.iReader.JNI.util;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Stand-in for the native security-hash library: the library's own key is absent, so it signs the
 * data with the given Signature and a key pair of the KeyFactory's algorithm made once per run.
 */
public class JNISecurity {
    private static KeyPair sKeyPair;

    public static synchronized byte[] hash2(int type, Signature signature, KeyFactory keyFactory, byte[] data) throws GeneralSecurityException {
        if (sKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyFactory.getAlgorithm());
            generator.initialize(1024);
            sKeyPair = generator.generateKeyPair();
        }
        signature.initSign(sKeyPair.getPrivate());
        signature.update(data);
        return signature.sign();
    }
}
