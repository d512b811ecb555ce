package com.privavik.pulse.installer.model;

/**
 * How built bundles are signed: the jar signer to run and the keystore, alias and password it
 * uses.
 */
public class MBundleSigning {

	private String alias;
	private String jarSignPath;
	private String keystore;
	private String password;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getJarSignPath() {
		return jarSignPath;
	}

	public void setJarSignPath(String jarSignPath) {
		this.jarSignPath = jarSignPath;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
