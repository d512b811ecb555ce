/*
 * Finds a pulse.args file beside a classpath entry, or else in the working directory, and reads it
 * as UTF-8 lines. The lines after "-jar" are kept as arguments, the line right after it names a
 * delegate jar, and earlier lines are dropped. The args file is deleted and the classpath entry
 * that held it is scheduled for removal. Then org.eclipse.equinox.launcher.Main is loaded from the
 * delegate jar in a new class loader, and its static main runs with the kept arguments.
 */
package com.privavik.pulse.eclipse.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Main {
	/**
	 * DEBUG is true only when the property is exactly "true"; "TRUE" or "yes" leave it false.
	 */
	public static final boolean DEBUG = "true".equals(
			System.getProperty("debug.i18n.delegate", "false")
	);
	
	private static final String LAUNCHER_CLASS = "org.eclipse.equinox.launcher.Main";

	public static final String ARGS_FILE = "pulse.args";
	
	public static void main(String[] args) throws Exception {
		File mainJar = null, pulseArgs = null;
		// The first entry whose parent directory holds pulse.args wins and becomes mainJar; an
		// entry whose canonical path fails is printed and skipped.
		for (String next : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				File temporaryJar = new File(next);
				File candidateDir = temporaryJar.getCanonicalFile().getParentFile();
				File candidateFile = new File(candidateDir, ARGS_FILE);
				if (DEBUG)
					System.out.println("Checking at: " + candidateFile.getAbsolutePath());
				if (candidateFile.exists()) {
					pulseArgs = candidateFile;
					mainJar = temporaryJar;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With the working-directory fallback mainJar stays null, so the shutdown hook deletes
		// nothing.
		if (pulseArgs == null && (new File(ARGS_FILE)).exists()) {
			pulseArgs = new File(ARGS_FILE);
		} else if (pulseArgs == null) {
			throw new FileNotFoundException("Could not file pulse.args relative to classpath: "+System.getProperty("java.class.path"));
		}
		List<String> realArgs = new ArrayList<String>();
		BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(pulseArgs), "UTF-8")
		);
		boolean foundDashJar = false;
		String delegateJarFile = null;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Adding before the "-jar" test keeps the "-jar" line itself out of the arguments.
				if (foundDashJar)
					realArgs.add(line);
				if (! foundDashJar && line.equals("-jar")) {
					foundDashJar = true;
					// The line right after "-jar" is the delegate jar path, read, trimmed and
					// never passed on. For lines "-vm", "x", "-jar", "/a/l.jar", "-data", "ws" the
					// delegate is "/a/l.jar" and the arguments are ["-data", "ws"].
					delegateJarFile = in.readLine();
					if (delegateJarFile != null)
						delegateJarFile = delegateJarFile.trim();
				}
			}
			// This also fires when "-jar" is the last line, since readLine then returns null.
			if (delegateJarFile == null)
				throw new FileNotFoundException("Could not find -jar argument");
		} finally {
			in.close();
		}
		pulseArgs.delete();

		if (mainJar != null)
			mainJar.deleteOnExit();

		if (DEBUG) {
			System.out.println("Delegate Jar: " + delegateJarFile);
			System.out.println("Arguments: " + realArgs);
		}

		// remove the temporary launcher jar and its directory when the VM exits
		final File finalMainJar = mainJar;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (finalMainJar == null)
					return;
				finalMainJar.delete();
				File parentDir = finalMainJar.getParentFile();
				if (parentDir != null) {
					parentDir.delete();
					parentDir.deleteOnExit();
				}
			}
		});

		URLClassLoader classLoader = new URLClassLoader(new URL[] { new File(delegateJarFile).toURL() });
		Class<?> mainClass = classLoader.loadClass(LAUNCHER_CLASS);
		if (mainClass == null)
			throw new ClassNotFoundException("Could not load " + LAUNCHER_CLASS + " from " + delegateJarFile);
		Method mainMethod = mainClass.getMethod("main", new Class[] { String[].class });
		if (mainMethod == null)
			throw new NoSuchMethodException("Could not find main(String[]) in Main from " + delegateJarFile);

		// The receiver is null because main is static; an exception thrown inside it arrives
		// wrapped in an InvocationTargetException.
		mainMethod.invoke(null, new Object[] { realArgs.toArray(new String[realArgs.size()]) });
	}
}
