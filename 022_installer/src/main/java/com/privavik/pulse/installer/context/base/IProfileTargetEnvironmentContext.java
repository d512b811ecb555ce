/*
 * Describes the target platform of a profile: the operating system, architecture and windowing
 * system, each an enum mapped to an OSGi string, plus language and country codes. Each enum
 * converts with toOSGiString and parses back with fromOSGiString, which scans its values in
 * declaration order. getOSGiFilter and getTargetLanguage have no setter here.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IProfileTargetEnvironmentContext extends ITypedContext {

	public OperatingSystem getOperatingSystem();
	public void setOperatingSystem(OperatingSystem targetOperatingSystem);
	public Architecture getArchitecture();
	public void setArchitecture(Architecture targetArchitecture); 
	public WindowingSystem getWindowingSystem();
	public void setWindowingSystem(WindowingSystem targetWindowingSystem);
	public String getOSGiFilter();

	public String getLanguageCode();
	public void setLanguageCode(String languageCode);
	public String getCountryCode();
	public void setCountryCode(String countryCode);
	public String getTargetLanguage();
	/**
	 * Sets the operating system, windowing system and architecture from an OSGi environment string
	 * of comma-separated entries (osgi.os=..., osgi.ws=..., osgi.arch=...).
	 */
	public void setTargetEnvironment(String targetEnvironment);
	
	enum OperatingSystem {
		/**
		 * This constant and WindowingSystem.WINDOWS share the string win32, so the same OSGi value
		 * parses successfully in both enums.
		 */
		WINDOWS("win32"),
		MAC("macosx"),
		LINUX("linux");

		private final String osgiString;

		private OperatingSystem(String osgiString) {
			this.osgiString = osgiString;
		}

		public String toOSGiString() {
			return osgiString;
		}

		/**
		 * Match is exact and case-sensitive: win32 gives WINDOWS, while Win32 or an unknown string
		 * gives null. A null argument also gives null, because equals(null) is false.
		 */
		public static OperatingSystem fromOSGiString(String env) {
			for (OperatingSystem os : OperatingSystem.values()) {
				if (os.osgiString.equals(env)) {
					return os;
				}
			}
			return null;
		}
	}
	enum Architecture {
		X86("x86"),
		X86_64("x86_64"),
		PPC("ppc");

		private final String osgiString;

		private Architecture(String osgiString) {
			this.osgiString = osgiString;
		}

		public String toOSGiString() {
			return osgiString;
		}

		/**
		 * Works the same way as OperatingSystem: x86_64 gives X86_64 and x86 gives X86; any other
		 * value, null included, gives null.
		 */
		public static Architecture fromOSGiString(String env) {
			for (Architecture os : Architecture.values()) {
				if (os.osgiString.equals(env)) {
					return os;
				}
			}
			return null;
		}
	}

	enum WindowingSystem {
		WINDOWS("win32"),
		GTK("gtk"),
		CARBON("carbon"),
		COCOA("cocoa");

		private final String osgiString;

		private WindowingSystem(String osgiString) {
			this.osgiString = osgiString;
		}

		public String toOSGiString() {
			return osgiString;
		}

		public static WindowingSystem fromOSGiString(String env) {
			for (WindowingSystem os : WindowingSystem.values()) {
				if (os.osgiString.equals(env)) {
					return os;
				}
			}
			return null;
		}
	}
	
}
