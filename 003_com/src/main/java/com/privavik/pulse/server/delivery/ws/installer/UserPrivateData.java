/*
 * Holds one RSA key pair as two strings, each "modulusHex:exponentHex", and rebuilds key objects
 * from that text through KeyFactory on every getter call. The constructor generates a fresh
 * 1024-bit pair and stores both halves through the setters. A null key or null text stays null and
 * makes the matching getter return null. Only the modulus and one exponent are kept, so the
 * private key is rebuilt without CRT values.
 */
package com.privavik.pulse.server.delivery.ws.installer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class UserPrivateData {
	private String privateKeyEncoded;
	private String publicKeyEncoded;

	public UserPrivateData() {
		KeyPairGenerator kpg;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException x) {
			throw new RuntimeException(x);
		}
		kpg.initialize(1024);
		KeyPair kp = kpg.genKeyPair();
		RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
		RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
		setPrivateKey(privateKey);
		setPublicKey(publicKey);
	}

	public void setPrivateKey(RSAPrivateKey privateKey) {
		if (privateKey == null) {
			setPrivateKeyEncoded(null);
			return;
		}
		// Encodes in lowercase hex; e.g. modulus 3233 and exponent 17 become "ca1:11".
		String me = privateKey.getModulus().toString(16) + ":"
				+ privateKey.getPrivateExponent().toString(16);
		setPrivateKeyEncoded(me);
	}

	/**
	 * Stores the text as given; malformed text only fails later in getPrivateKey, when splitting
	 * or parsing the hex.
	 */
	public void setPrivateKeyEncoded(String encoded) {
		this.privateKeyEncoded = encoded;
	}

	public void setPublicKey(RSAPublicKey publicKey) {
		if (publicKey == null) {
			setPublicKeyEncoded(null);
			return;
		}
		String me = publicKey.getModulus().toString(16) + ":"
				+ publicKey.getPublicExponent().toString(16);
		setPublicKeyEncoded(me);
	}

	public void setPublicKeyEncoded(String encoded) {
		this.publicKeyEncoded = encoded;
	}

	public RSAPrivateKey getPrivateKey() throws NoSuchAlgorithmException,
	                                    InvalidKeySpecException {
		if (getPrivateKeyEncoded() == null) {
			return null;
		}
		// Needs at least two parts; text without ":" throws ArrayIndexOutOfBoundsException here,
		// and non-hex parts throw NumberFormatException.
		String[] me = getPrivateKeyEncoded().split(":");
		BigInteger modulus = new BigInteger(me[0], 16);
		BigInteger privateExponent = new BigInteger(me[1], 16);
		RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(modulus,
				privateExponent);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPrivateKey privateKey = (RSAPrivateKey) factory
				.generatePrivate(privateKeySpec);
		return privateKey;
	}

	public String getPrivateKeyEncoded() {
		return privateKeyEncoded;
	}

	public RSAPublicKey getPublicKey() throws NoSuchAlgorithmException,
	                                  InvalidKeySpecException {
		if (getPublicKeyEncoded() == null) {
			return null;
		}
		// Same parsing as getPrivateKey, but builds a public key spec from the public exponent.
		String[] me = getPublicKeyEncoded().split(":");
		BigInteger modulus = new BigInteger(me[0], 16);
		BigInteger exponent = new BigInteger(me[1], 16);
		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) factory
				.generatePublic(publicKeySpec);
		return publicKey;
	}

	public String getPublicKeyEncoded() {
		return publicKeyEncoded;
	}
}
