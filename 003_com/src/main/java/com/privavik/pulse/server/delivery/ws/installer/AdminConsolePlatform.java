/*
 * Names the three platforms that admin console installers are built for. It maps each one to two
 * different strings: the build name, which toString also returns, and the token looked for in
 * installer file names. fromString parses client OS strings and accepts a few aliases.
 */
package com.privavik.pulse.server.delivery.ws.installer;

public enum AdminConsolePlatform {
	WINDOWS, MACOSX, LINUX;

	@Override
	public String toString() {
		return toBuildInstallerString();
	}
	
	public String toBuildInstallerString() {
		switch (this) {
		case WINDOWS:
			return "windows"; //$NON-NLS-1$
		case MACOSX:
			// The build name is "mac", but the file designator below is "macosx".
			return "mac"; //$NON-NLS-1$
		case LINUX:
			return "linux"; //$NON-NLS-1$
		default: 
			throw new IllegalArgumentException("SupportedPlatform " + this + " not recognized"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Exact, case-sensitive match. "win32" and "macosx" are accepted as aliases, and any other
	 * value, including null, gives null.
	 */
	public static AdminConsolePlatform fromString(String value) {
		if ("windows".equals(value) || "win32".equals(value)) //$NON-NLS-1$  //$NON-NLS-2$
			return WINDOWS;
		if ("mac".equals(value) || "macosx".equals(value)) //$NON-NLS-1$  //$NON-NLS-2$
			return MACOSX;
		if ("linux".equals(value)) //$NON-NLS-1$
			return LINUX;
		return null;
	}
	
	public String getInstallerFilePlatformDesignator() {
		switch (this) {
		case WINDOWS:
			return "windows"; //$NON-NLS-1$
		case MACOSX:
			return "macosx"; //$NON-NLS-1$
		case LINUX:
			return "linux"; //$NON-NLS-1$
		default: 
			throw new IllegalArgumentException("SupportedPlatform " + this + " not recognized"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
