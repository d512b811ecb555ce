/*
 * Fixed set of OS scopes, each pairing an OS identifier string with a display name.
 */
package com.privavik.pulse.common.delivery.model;

public enum OSScope {
	ALL("unknown", "All OSs"), LINUX("linux", "Linux"), MAC("macosx", "Mac"), WINDOWS(
			"win32", "Windows");

	private OSScope(String string, String name) {
		os = string;
		this.name = name;
	}

	private String os;
	private String name;

	public String getName() {
		return name;
	}

	public String getOs() {
		return os;
	}

	/**
	 * Exact, case-sensitive lookup on the OS string. Unknown or null input returns ALL, as does
	 * "unknown".
	 */
	public static OSScope getScopeForOS(String os) {
		for (OSScope scope : values()) {
			if (scope.getOs().equals(os))
				return scope;
		}
		return ALL;
	}
}
