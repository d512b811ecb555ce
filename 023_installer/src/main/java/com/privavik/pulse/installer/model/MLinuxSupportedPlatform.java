package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Linux platform entry: it always reports OS "linux", window system "gtk", and isLinux true.
 */
public class MLinuxSupportedPlatform extends AbstractSupportedPlatform implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	@Override
	public String getOs() {
		return "linux";
	}

	@Override
	public String getWs() {
		return "gtk";
	}

	@Override
	public boolean isLinux() {
		return true;
	}
}
