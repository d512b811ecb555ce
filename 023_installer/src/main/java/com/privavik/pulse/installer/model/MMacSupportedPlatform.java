package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * Mac platform entry with OS "macosx" and a settable window system. Only the carbon window system
 * with a 32-bit request gets its own OSGi string.
 */
public class MMacSupportedPlatform extends AbstractSupportedPlatform implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	private String ws;
	
	@Override
	public String getOs() {
		return "macosx";
	}

	@Override
	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}
	
	@Override
	public boolean isMac() {
		return true;
	}

	@Override
	public boolean is32Bit() {
		// A Mac target counts as 32-bit exactly when the base class does not report it as 64-bit.
		return !super.is64Bit();
	}
	
	@Override
	public String toOSGi(boolean thirtyTwoBit) {
		// ws must be set before this is called. Carbon with thirtyTwoBit gives
		// "osgi.os=macosx,osgi.ws=carbon,osgi.arch=ppc"; every other case uses the base class's
		// string.
		if(ws.equals("carbon") && thirtyTwoBit) {
			return new StringBuilder("osgi.os=").append(getOs()).append(",osgi.ws=carbon,osgi.arch=ppc").toString();
		}
		
		return super.toOSGi(thirtyTwoBit);
	}
}
