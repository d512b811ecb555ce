package com.privavik.pulse.installer.runtime;

import java.io.File;

/**
 * The installer's view of the operating system: pulse2.common's checks, and the user's home
 * directory, which on Windows is USERPROFILE where that exists and differs from user.home.
 */
public class OSServices extends com.privavik.pulse2.common.util.OSServices {

	public static File getUserHome() {
		File userHome = new File(System.getProperty("user.home"));
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			String profile = System.getenv("USERPROFILE");
			if (profile != null && new File(profile).isDirectory()) {
				return new File(profile);
			}
		}
		return userHome;
	}
}
