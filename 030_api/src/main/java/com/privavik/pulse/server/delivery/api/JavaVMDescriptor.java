/*
 * Wraps a Java home directory, rejecting null or non-directory values, and probes
 * operating-system-specific locations for the JVM shared library. The first existing candidate,
 * kept relative to the home, becomes the executable path; it stays null when nothing matches or
 * the OS is not macOS, Linux or Windows, and the setter can replace it.
 */
package com.privavik.pulse.server.delivery.api;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * Describes and contains information necessary to load and run an alternate JVM
 * to the JVM used by the server.
 */
public class JavaVMDescriptor {
	private final File javaHome;
	private String executablePath;

	public JavaVMDescriptor(File javaHome) {
		if (javaHome == null)
			throw new IllegalArgumentException("javaHome must be specified");
		if (!javaHome.isDirectory())
			throw new IllegalArgumentException("javaHome must be a directory");
		this.javaHome = javaHome;

		String path = null;
		// Candidates are tried in order and the first hit wins; on macOS the bundle's
		// Contents/Libraries copy is preferred over the server, then client, libraries.
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			path = testFileExists("Contents/Libraries/libjvm.dylib");
			if (path == null)
				path = testFileExists("Contents/Home/jre/lib/server/libjvm.dylib");
			if (path == null)
				path = testFileExists("Contents/Home/jre/lib/client/libjvm.dylib");
		} else if (Platform.OS_LINUX.equals(Platform.getOS())) {
			// Linux checks amd64 before i386, and each lib path before its jre/lib counterpart.
			path = testFileExists("lib/amd64/libjvm.so");
			if (path == null)
				path = testFileExists("jre/lib/amd64/libjvm.so");
			if (path == null)
				path = testFileExists("lib/amd64/server/libjvm.so");
			if (path == null)
				path = testFileExists("jre/lib/amd64/server/libjvm.so");
			if (path == null)
				path = testFileExists("lib/i386/client/libjvm.so");
			if (path == null)
				path = testFileExists("jre/lib/i386/client/libjvm.so");
			if (path == null)
				path = testFileExists("lib/i386/server/libjvm.so");
			if (path == null)
				path = testFileExists("jre/lib/i386/server/libjvm.so");
		} else if (Platform.OS_WIN32.equals(Platform.getOS())) {
			path = testFileExists("bin/server/jvm.dll");
			if (path == null)
				path = testFileExists("jre/bin/server/jvm.dll");
			if (path == null)
				path = testFileExists("bin/client/jvm.dll");
			if (path == null)
				path = testFileExists("jre/bin/client/jvm.dll");
		}

		this.executablePath = path;
	}

	/**
	 * Returns the relative path itself, not an absolute one, and only when it names an existing
	 * regular file.
	 */
	private String testFileExists(String relativePath) {
		if (new File(javaHome, relativePath).isFile())
			return relativePath;
		return null;
	}

	public File getJavaHome() {
		return javaHome;
	}

	public String getExecutablePath() {
		return executablePath;
	}

	public void setExecutablePath(String executablePath) {
		this.executablePath = executablePath;
	}

}
