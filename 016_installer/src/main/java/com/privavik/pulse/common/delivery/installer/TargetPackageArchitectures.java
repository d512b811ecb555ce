/*
 * Enumerates the platform targets for installer packages. Each pairs OSGi os, arch and
 * window-system values with an IU suffix, a display name and an OSGi filter string that selects
 * that platform.
 */
package com.privavik.pulse.common.delivery.installer;

/**
 * Types of architectures available for installer specific packages.  If more platforms are supported
 * by Pulse, add new types here.
 *
 */
public enum TargetPackageArchitectures {

	/**
	 * Constructor argument order is os, arch, ws, IU suffix, display name, filter.
	 */
	WINDOWS_X86("win32", "x86", "win32", ".windows.x86", "Windows 32-bit", "(&(osgi.os=win32)(osgi.arch=x86))"),
	WINDOWS_X86_64("win32", "x86_64", "win32", ".windows.x86_64", "Windows 64-bit", "(&(osgi.os=win32)(osgi.arch=x86_64))"),
	LINUX_X86("linux", "x86", "gtk", ".linux.x86", "Linux 32-bit", "(&(osgi.os=linux)(osgi.arch=x86))"),
	LINUX_X86_64("linux", "x86_64", "gtk", ".linux.x86_64", "Linux 64-bit", "(&(osgi.os=linux)(osgi.arch=x86_64))"),
	/**
	 * The 32-bit Mac filters match on window system and exclude x86_64 rather than naming an arch.
	 */
	MACOSX_X86_CARBON("macosx", "x86", "carbon", ".macosx.carbon.x86", "Mac OSX Carbon 32-bit",  "(&(osgi.os=macosx)(osgi.ws=carbon)(!(osgi.arch=x86_64)))"),
	MACOSX_PPC_CARBON("macosx", "ppc", "carbon", ".macosx.carbon.x86", "Mac OSX Carbon 32-bit",  "(&(osgi.os=macosx)(osgi.ws=carbon)(!(osgi.arch=x86_64)))"),
	MACOSX_X86_COCOA("macosx", "x86", "cocoa", ".macosx.cocoa.x86", "Mac OSX Cocoa 32-bit",  "(&(osgi.os=macosx)(osgi.ws=cocoa)(!(osgi.arch=x86_64)))"),
	MACOSX_X86_64("macosx", "x86_64", "cocoa", ".macosx.cocoa.x86_64", "Mac OSX Cocoa 64-bit",  "(&(osgi.os=macosx)(osgi.arch=x86_64))"),
	;
	
	/**
	 * Package-private, so code in this package can read them without the getters.
	 */
	final String os;
	final String arch;
	final String ws;
	final String iuSuffix;
	final String pretty;
	final String filter;
	
	private TargetPackageArchitectures(String os, String arch, String ws, String iuSuffix, String pretty, String filter) {
		this.os = os;
		this.arch = arch;
		this.ws = ws;
		this.iuSuffix = iuSuffix;
		this.pretty = pretty;
		this.filter = filter;
	} 
	public String getOS() {
		return os;
	}
	public String getArch() {
		return arch;
	}
	public String getWS() {
		return ws;
	}
	public String getIUSuffix() {
		return iuSuffix;
	}
	public String toPrettyString() {
		return pretty;
	}
	public String getFilter() {
		return filter;
	}
	/**
	 * Joins os, arch and ws with hyphens, so WINDOWS_X86_64 gives "win32-x86_64-win32". A null
	 * part would leave an empty slot between the hyphens.
	 */
	public String toFileNameString() {
		return new StringBuilder(emptyIfNull(getOS())).append("-").append(emptyIfNull(getArch())).
				append("-").append(emptyIfNull(getWS())).toString();
	}
	private String emptyIfNull(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}	
}
