package com.privavik.pulse2.client.common;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Where a profile's launcher and its configuration (the .ini beside it) are. The launcher's name
 * is the one the profile's units set (profile property eclipse.touchpoint.launcherName),
 * "eclipse" when they set none.
 */
public class P2LauncherServices {

	/**
	 * The profile property in which the eclipse touchpoint keeps the launcher name.
	 */
	public static final String LAUNCHER_NAME_PROPERTY = "eclipse.touchpoint.launcherName";

	private static final P2LauncherServices instance = new P2LauncherServices();

	public static P2LauncherServices getDefault() {
		return instance;
	}

	private String getLauncherName(IProfile profile) {
		String name = profile.getProperty(LAUNCHER_NAME_PROPERTY);
		return name == null || name.trim().isEmpty() ? "eclipse" : name.trim();
	}

	/**
	 * The launcher's path relative to the profile's install folder: name.exe on Windows,
	 * name.app/Contents/MacOS/name on Mac OS X, name elsewhere.
	 */
	public String getExecutableFilename(IProfile profile, IProgressMonitor monitor) {
		String name = getLauncherName(profile);
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return name.endsWith(".exe") ? name : name + ".exe";
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
			return name + ".app/Contents/MacOS/" + name;
		return name;
	}

	/**
	 * The launcher's configuration file, beside the launcher.
	 */
	public File getLauncherConfigurationFile(IProfile profile) {
		String name = getLauncherName(profile);
		if (name.endsWith(".exe"))
			name = name.substring(0, name.length() - 4);
		File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
			return new File(installFolder, name + ".app/Contents/MacOS/" + name + ".ini");
		return new File(installFolder, name + ".ini");
	}
}
