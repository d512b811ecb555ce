/*
 * Fixed set of three 64-bit target platforms, each bundling OSGi os, arch and windowing-system
 * values with a unit-name suffix, a display label and an OSGi filter string. toFileNameString
 * joins the first three with dashes.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

/**
 * Each filter string matches the platform's osgi.os together with either osgi.arch=x86 or
 * osgi.arch=x86_64.
 */
enum TargetPackageArchitectures {
	/**
	 * Windows (64-bit) (Platform specific suffix: ".windows").
	 */
	WINDOWS_X86_64("win32", "x86_64", "win32", ".windows", "Windows",
			"(&(osgi.os=win32)(|(osgi.arch=x86)(osgi.arch=x86_64)))"), /**
	 * Linux/GTK (64-bit) (Platform specific suffix: ".linux").
	 */
	LINUX_X86_64("linux", "x86_64", "gtk", ".linux", "Linux",
			"(&(osgi.os=linux)(|(osgi.arch=x86)(osgi.arch=x86_64)))"), /**
	 * OS X (64-bit) (Platform specific suffix: ".macosx").
	 */
	MACOSX_X86_64("macosx", "x86_64", "cocoa", ".macosx", "Mac OSX Cocoa 64-bit",
			"(&(osgi.os=macosx)(|(osgi.arch=x86)(osgi.arch=x86_64)))");

	/**
	 * Arguments are stored in order as os, arch, ws, iuSuffix, pretty and filter.
	 */
	private TargetPackageArchitectures(String os, String arch, String ws,
			String iuSuffix,String pretty, String filter) {
		this.os = os;
		this.arch = arch;
		this.ws = ws;
		this.iuSuffix = iuSuffix;
		this.pretty = pretty;
		this.filter = filter;
	}

	public String getOS() {
		return this.os;
	}

	public String getArch() {
		return this.arch;
	}

	public String getWS() {
		return this.ws;
	}

	public String getIUSuffix() {
		return this.iuSuffix;
	}

	public String toPrettyString() {
		return pretty;
	}
	
	public String getFilter() {
		return filter;
	}

	/**
	 * Package-visible finals, also reachable through the getters above.
	 */
	final String os;
	final String arch;
	final String ws;
	final String iuSuffix;
	final String pretty;
	final String filter;

	/**
	 * Null parts become empty strings, so WINDOWS_X86_64 gives "win32-x86_64-win32".
	 */
	public String toFileNameString() {
		return (emptyIfNull(getOS()) + "-" + emptyIfNull(getArch()) + "-" + emptyIfNull(getWS()));
	}

	private String emptyIfNull(final String value) {
		if (value == null)
			return "";
		return value;
	}
}
