/*
 * Turns raw bytes into a key with RSAUtil.rsaLoadBinaryPrivateKey and encrypts a string with it,
 * returning null rather than throwing when loading or encryption fails.
 */
package com.privavik.subscriptionmgmt.util;

import com.privavik.subscriptionmgmt.service.LoggingSystem;

import java.security.Key;

public class Encryptor {
    public static Key getKey(byte[] keyBytes){
        try {
            if (keyBytes == null)
                return null;
            Key priv = RSAUtil.rsaLoadBinaryPrivateKey(keyBytes);
            return priv;
        } catch (Exception e) {
            // Load errors are logged and swallowed, so callers see only null.
            LoggingSystem.error("Unable to read key from bytes", e);
        }
        return null;
    }

    public static String encrypt(String message, byte[] keyBytes) {
        String encrypted = null;
        try {
            Key key = getKey(keyBytes);
            encrypted = RSAUtil.encrypt(key, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }
}
