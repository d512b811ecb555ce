package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * A Java installation: its home directory, version, architecture and whether it is a JDK.
 * Descriptions are ordered by version (numerically, part by part), then architecture, type and
 * home, so the last of a sorted set is the newest.
 */
public class JREDescription implements Comparable<JREDescription> {

	public enum JREArchitecture {
		X86("x86"),
		X86_64("x86_64");

		private final String osgiString;

		private JREArchitecture(String osgiString) {
			this.osgiString = osgiString;
		}

		/**
		 * "x86_64" gives X86_64; a value that is no constant's OSGi name gives null.
		 */
		public static JREArchitecture fromOSGiString(String arch) {
			for (JREArchitecture value : values()) {
				if (value.osgiString.equals(arch)) {
					return value;
				}
			}
			return null;
		}
	}

	public enum JREType {
		JRE,
		JDK
	}

	private final File home;
	private final String version;
	private final JREArchitecture architecture;
	private final JREType type;

	public JREDescription(File home, String version, JREArchitecture architecture, JREType type) {
		this.home = home;
		this.version = version;
		this.architecture = architecture;
		this.type = type;
	}

	public File getJavaHome() {
		return home;
	}

	public String getVersion() {
		return version;
	}

	public JREArchitecture getArchitecture() {
		return architecture;
	}

	/**
	 * @return the java launcher under the home: bin/javaw.exe on Windows, bin/java elsewhere
	 */
	public File getJavaNative() {
		return new File(home, File.separatorChar == '\\' ? "bin/javaw.exe" : "bin/java");
	}

	public int compareTo(JREDescription other) {
		int result = compareVersions(version, other.version);
		if (result == 0)
			result = architecture.compareTo(other.architecture);
		if (result == 0)
			result = type.compareTo(other.type);
		if (result == 0)
			result = home.compareTo(other.home);
		return result;
	}

	/**
	 * Compares the parts split at '.', '_' and '-' one by one, as numbers where both are numbers:
	 * "1.6.0_45" comes before "1.6.0_100", and both before "11.0.2".
	 */
	private static int compareVersions(String a, String b) {
		String[] as = a.split("[._-]");
		String[] bs = b.split("[._-]");
		for (int i = 0; i < Math.min(as.length, bs.length); i++) {
			int result;
			if (as[i].matches("\\d+") && bs[i].matches("\\d+"))
				result = Long.compare(Long.parseLong(as[i]), Long.parseLong(bs[i]));
			else
				result = as[i].compareTo(bs[i]);
			if (result != 0)
				return result;
		}
		return Integer.compare(as.length, bs.length);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JREDescription && compareTo((JREDescription) obj) == 0;
	}

	@Override
	public int hashCode() {
		return home.hashCode() ^ version.hashCode();
	}

	@Override
	public String toString() {
		return type + " " + version + " (" + architecture + ") at " + home;
	}
}
