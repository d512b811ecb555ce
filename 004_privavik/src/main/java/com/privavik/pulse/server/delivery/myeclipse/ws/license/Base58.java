package com.privavik.pulse.server.delivery.myeclipse.ws.license;

import java.math.BigInteger;

/**
 * This class provides encoding and decoding for the Base58 encoding scheme.
 */
public class Base58 {
	
	public static final String ALPHABET =
	        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	    
	private static final BigInteger BASE = BigInteger.valueOf(58);
	
	/**
	 * Encodes the given bytes in base58. No checksum is appended.
	 */
	public static String encode(byte[] input) {
	    // Signum 1 reads the bytes as an unsigned big-endian number.
	    BigInteger bi = new BigInteger(1, input);
	    StringBuffer s = new StringBuffer();
	    while (bi.compareTo(BASE) >= 0) {
	        BigInteger mod = bi.mod(BASE);
	        s.insert(0, ALPHABET.charAt(mod.intValue()));
	        bi = bi.subtract(mod).divide(BASE);
	    }
	    // The loop leaves the most significant digit, 0..57, in bi. An empty or all-zero input
	    // still yields one '1'.
	    s.insert(0, ALPHABET.charAt(bi.intValue()));
	    // Convert leading zeros too.
	    for (byte anInput : input) {
	        if (anInput == 0)
	            s.insert(0, ALPHABET.charAt(0));
	        else
	            break;
	    }
	    return s.toString();
	}

	/**
	 * Decodes the given base58 string into the original data bytes.
	 *
	 * @param input the base58-encoded string to decode
	 * @return the decoded data bytes, or null if the string is empty or not valid base58
	 */
	public static byte[] decode(String input)  {
	    if (input.length() == 0) {
	        return null;
	    }
	    BigInteger decoded = decodeToBigInteger(input);
	    if (decoded == null) {
	        return null;
	    }
	    // toByteArray() prepends a zero sign byte when the high bit of the first byte is set;
	    // detect that case here and chop it off.
	    byte[] decodedData = decoded.toByteArray();
	    // E.g. the value 200 gives {0, -56} from toByteArray, which is trimmed to {-56}.
	    boolean stripSignByte = decodedData.length > 1 && decodedData[0] == 0 && decodedData[1] < 0;
	    int leadingZeros = 0;
	    // Each leading '1' restores one zero byte at the front.
	    for (int i = 0; i < input.length() && input.charAt(i) == ALPHABET.charAt(0); i++) {
	        leadingZeros++;
	    }
	    // Now cut/pad correctly.
	    int stripSignByteCount = (stripSignByte ? 1 : 0);
	    byte[] result = new byte[decodedData.length - stripSignByteCount + leadingZeros];
	    System.arraycopy(decodedData, stripSignByteCount, result, leadingZeros, result.length - leadingZeros);
	    return result;
	}
	

	private static BigInteger decodeToBigInteger(String input)  {
	    BigInteger bi = BigInteger.valueOf(0);
	    // Work backwards through the string.
	    for (int i = input.length() - 1; i >= 0; i--) {
	        int alphaIndex = ALPHABET.indexOf(input.charAt(i));
	        // Any character outside the alphabet, such as '0', 'O', 'I' or 'l', makes the whole
	        // decode return null.
	        if (alphaIndex == -1) {
	            return null;
	        }
	        bi = bi.add(BigInteger.valueOf(alphaIndex).multiply(BASE.pow(input.length() - 1 - i)));
	    }
	    return bi;
	}

}
