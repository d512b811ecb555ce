package com.privavik.subscriptionmgmt.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;

/**
 * RSA helpers of the licence tools: keys are kept as their encoded bytes (PKCS#8 for a private
 * key), encrypted text is hex.
 */
public class RSAUtil {

    public static Key rsaLoadBinaryPrivateKey(byte[] keyBytes) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    public static String encrypt(Key key, String message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new String(Hex.encodeHex(cipher.doFinal(message.getBytes())));
    }

    public static void writeAllBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }
}
