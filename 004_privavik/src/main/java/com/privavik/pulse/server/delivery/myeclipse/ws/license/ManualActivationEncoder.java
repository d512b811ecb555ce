/*
 * Turns activation bytes into typed-friendly text: Base58 wrapped in "me" and "1k3", with a dash
 * after every six characters and a newline after every thirty, where the newline takes the dash's
 * place. decode drops every character outside the Base58 alphabet, so dashes and newlines vanish.
 */
package com.privavik.pulse.server.delivery.myeclipse.ws.license;

public class ManualActivationEncoder {

	/**
	 * Encode activation data into a user-friendly form.
	 */
	public static String encode(byte[] data) {
		String b58 = Base58.encode(data);

		String s = "me" + b58 + "1k3";

		StringBuffer sb = new StringBuffer();
		int i = 0, j = 0;
		for (char c : s.toCharArray()) {
			sb.append(c);
			i++;
			j++;
			if (j == 30) {
				j = i = 0;
				sb.append('\n');
			} else if (i == 6) {
				i = 0;
				sb.append('-');
			}
		}
		return sb.toString();
	}

	/**
	 * Decode activation data from a user-friendly form. Line breaks and
	 * separators can be present.
	 */
	public static byte[] decode(String encoded) {
		StringBuffer sb = new StringBuffer();
		for (char c : encoded.toCharArray()) {
			if (Base58.ALPHABET.indexOf(c) >= 0) {
				sb.append(c);
			}
		}
		encoded = sb.toString();
		// 180 is 2 marker characters, 175 payload characters and 3 marker characters; any other
		// shape throws.
		if (encoded.length() == 180 && encoded.startsWith("me")
				&& encoded.endsWith("1k3")) {
			encoded = encoded.substring(2, 177);
			System.out.println(encoded);
			return Base58.decode(encoded);
		}
		throw new IllegalArgumentException("Activation code is not valid");
	}

}
