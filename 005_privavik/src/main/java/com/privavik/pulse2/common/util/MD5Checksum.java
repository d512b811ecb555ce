/*
 * Adapts an MD5 MessageDigest to the java.util.zip.Checksum interface. Bytes passed to update
 * accumulate in the digest, and getHexStringValue returns the 128-bit result as 32 lowercase hex
 * characters. getValue is unsupported because the digest does not fit in a long.
 * MessageDigest.digest resets the digest, so each call to getHexStringValue covers only the bytes
 * fed since the previous call or reset.
 */
package com.privavik.pulse2.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Checksum;

public class MD5Checksum implements Checksum {
    private MessageDigest md;

    public MD5Checksum() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not retrieve MD5 algorithm", e);
        }
        if( md == null) throw new RuntimeException("Could not create MD5 checksum");
    }

    public long getValue() {
        throw new UnsupportedOperationException();
    }

    public String getHexStringValue() {
        return convertToHex(md.digest());
    }
    
    /**
     * Emits two characters per byte, high nibble first. The inner loop runs exactly twice and
     * switches nibble to the low four bits after the first pass. Masking after >>> discards sign
     * extension: byte 0xA3 widens to 0xFFFFFFA3, its high nibble becomes 0xA, and the output is
     * "a3".
     */
    private String convertToHex(byte[] bytes) {
        StringBuffer hexCheckSum = new StringBuffer();
        byte nibble;
        for (int i = 0; i < bytes.length; i++) {
            nibble = (byte) ((bytes[i] >>> 4) & 0x0F);
            for (int j = 0;; j++) {
                if (nibble >= 0 && nibble <= 9) {
                    hexCheckSum.append((char) ('0' + nibble));
                } else {
                    hexCheckSum.append((char) ('a' + (nibble - 10)));
                }
                nibble = (byte) (bytes[i] & 0x0F);
                if (j < 1) {
                    continue;
                }
                break;
            }
        }
        return hexCheckSum.toString();
    }

    public void reset() {
        md.reset();
    }

    public void update(int b) {
        md.update((byte) b);
    }

    public void update(byte[] buf, int off, int len) {
        md.update(buf, off, len);
    }
}
