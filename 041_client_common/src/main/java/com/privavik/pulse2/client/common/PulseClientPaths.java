package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;

/**
 * The directories of a client installation. A client lives in a base directory; its shared part is
 * the common directory below it (named by com.privavik.pulse.client.common.dirname.override,
 * "Common" by default), which holds the configuration, logs and the shared bundle cache.
 */
public class PulseClientPaths {

	public static final String COMMON_DIRNAME_OVERRIDE = "com.privavik.pulse.client.common.dirname.override";

	public static final String OSLEVEL_OVERRIDES_FILENAME_OVERRIDE = "com.privavik.pulse.client.oslevel.overrides.filename.override";

	private static PulseClientPaths instance;

	private final File baseDirectory;

	private final File commonBaseDirectory;

	private PulseClientPaths(File baseDirectory) {
		this.baseDirectory = baseDirectory.getAbsoluteFile();
		this.commonBaseDirectory = new File(this.baseDirectory,
				DelegatingPropertyService.getInstance().getStringProperty(COMMON_DIRNAME_OVERRIDE, "Common"));
	}

	/**
	 * Sets the base directory of the client, whatever was set before.
	 */
	public static synchronized void initializeDirect(File baseDirectory) {
		instance = new PulseClientPaths(baseDirectory);
	}

	public static synchronized void uninitialize() {
		instance = null;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	/**
	 * The paths set by initializeDirect; an IllegalStateException before.
	 */
	public static synchronized PulseClientPaths getInstance() {
		if (instance == null)
			throw new IllegalStateException("The client paths are not initialized");
		return instance;
	}

	public File getBaseDirectory() {
		return baseDirectory;
	}

	public File getCommonBaseDirectory() {
		return commonBaseDirectory;
	}

	public File getConfigurationDirectory() {
		return new File(commonBaseDirectory, "configuration");
	}

	public File getLogsDirectory() {
		return new File(commonBaseDirectory, "logs");
	}

	/**
	 * The bundle pool that the profiles of this client share.
	 */
	public File getSharedCacheDirectory() {
		return commonBaseDirectory;
	}

	/**
	 * The machine-wide file whose properties override the client's settings (pulse2.conf unless
	 * com.privavik.pulse.client.oslevel.overrides.filename.override names another): in the common
	 * application data folder on Windows, /Library/Application Support on Mac OS X, /etc
	 * elsewhere.
	 */
	public static File getOSSpecificOverrideFile() {
		String name = System.getProperty(OSLEVEL_OVERRIDES_FILENAME_OVERRIDE, "pulse2.conf");
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			String programData = System.getenv("ProgramData");
			if (programData == null)
				programData = System.getenv("ALLUSERSPROFILE");
			if (programData != null)
				return new File(programData, name);
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			return new File("/Library/Application Support", name);
		}
		return new File("/etc", name);
	}

	/**
	 * True for a location a client must never be installed in: a file system root, the user's
	 * home itself, the system's program, library and temporary folders.
	 */
	public static boolean isKnownBadLocation(File location) {
		File absolute = location.getAbsoluteFile();
		if (absolute.getParentFile() == null)
			return true;
		if (absolute.equals(new File(System.getProperty("user.home")).getAbsoluteFile()))
			return true;
		for (String bad : knownBadLocations()) {
			if (bad != null && absolute.equals(new File(bad).getAbsoluteFile()))
				return true;
		}
		return false;
	}

	private static String[] knownBadLocations() {
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return new String[] { System.getenv("SystemRoot"), System.getenv("ProgramFiles"),
					System.getenv("ProgramFiles(x86)"), System.getenv("ProgramData"), System.getenv("APPDATA"),
					System.getenv("LOCALAPPDATA"), System.getenv("USERPROFILE") };
		return new String[] { "/bin", "/boot", "/dev", "/etc", "/lib", "/proc", "/sbin", "/sys", "/tmp", "/usr",
				"/var", "/System", "/Library", "/Applications", "/Users", "/home" };
	}

	/**
	 * True for a location below the system's own folders, where a user's client would need
	 * administrator rights to change its files.
	 */
	public static boolean isRestrictedLocation(File location) throws IOException {
		String path = location.getCanonicalPath();
		String[] restricted = Platform.OS_WIN32.equals(Platform.getOS())
				? new String[] { System.getenv("SystemRoot"), System.getenv("ProgramFiles"),
						System.getenv("ProgramFiles(x86)") }
				: new String[] { "/bin", "/boot", "/dev", "/etc", "/lib", "/proc", "/sbin", "/sys", "/usr", "/System" };
		for (String root : restricted) {
			if (root == null)
				continue;
			String rootPath = new File(root).getCanonicalPath();
			if (path.equals(rootPath) || path.startsWith(rootPath + File.separator))
				return true;
		}
		return false;
	}
}
