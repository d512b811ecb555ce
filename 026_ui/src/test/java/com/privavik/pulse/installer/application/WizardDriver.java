package com.privavik.pulse.installer.application;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Runs the laid-out installer in this process and drives its window, for WizardIT (which starts
 * it in a JVM of its own, as InstallerProcess starts the installer): Equinox from the layout's
 * plugins/org.eclipse.osgi.jar on the layout's config.ini, the installer application on a thread
 * of its own (the display thread), then WizardSteps, linked against the installer's bundles, plays
 * the steps given. Arguments: the layout, the configuration area, the steps.
 */
public class WizardDriver {

	// by name: WizardSteps links against the installer's bundles, not against this class path
	private static final String STEPS = "com.privavik.pulse.installer.application.WizardSteps";

	public static void main(String[] args) throws Throwable {
		File layout = new File(args[0]).getAbsoluteFile();
		System.setProperty("osgi.install.area", layout.toURI().toString());
		System.setProperty("osgi.configuration.area", new File(args[1]).getAbsoluteFile().toURI().toString());
		// as the launcher sets it: the installer's log goes to the console too
		System.setProperty("eclipse.commands", "-consoleLog\n");
		URLClassLoader framework = new FrameworkLoader(new File(layout, "plugins/org.eclipse.osgi.jar").toURI().toURL());
		Class<?> starter = framework.loadClass("org.eclipse.core.runtime.adaptor.EclipseStarter");
		Thread installer = new Thread(() -> {
			try {
				Object result = starter.getMethod("run", String[].class, Runnable.class).invoke(null, new String[] { "-consoleLog" }, null);
				System.out.println("installer ended: " + result);
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
		}, "installer");
		installer.start();
		int status = drive(starter, installer, Arrays.copyOfRange(args, 2, args.length));
		System.out.flush();
		System.exit(status);
	}

	/**
	 * As the agent of a program that a user starts (-javaagent:JAR=STEPS, given through
	 * JAVA_TOOL_OPTIONS; JAR's manifest names this class and the test classes): plays the steps of
	 * the file STEPS, one a line, on the installer that the program's launcher runs on this, the
	 * main, thread. A step that fails ends the program.
	 */
	public static void premain(String stepsFile, Instrumentation instrumentation) throws Exception {
		Thread installer = Thread.currentThread();
		String[] steps = Files.readAllLines(Path.of(stepsFile)).toArray(new String[0]);
		Thread driver = new Thread(() -> {
			try {
				Class<?> starter = null;
				while (starter == null) {
					Thread.sleep(100);
					for (Class<?> c : instrumentation.getAllLoadedClasses()) {
						if (c.getName().equals("org.eclipse.core.runtime.adaptor.EclipseStarter")) {
							starter = c;
						}
					}
				}
				if (drive(starter, installer, steps) != 0) {
					System.exit(1);
				}
			} catch (Throwable e) {
				e.printStackTrace(System.out);
				System.exit(1);
			}
		}, "driver");
		driver.setDaemon(true);
		driver.start();
	}

	/**
	 * Once Equinox runs, plays the steps with WizardSteps linked against the installer's module
	 * bundle; 0 when every step was played.
	 */
	private static int drive(Class<?> starter, Thread installer, String[] steps) throws Throwable {
		Object context = null;
		while (context == null && installer.isAlive()) {
			Thread.sleep(100);
			context = starter.getMethod("getSystemBundleContext").invoke(null);
		}
		int status = 1;
		if (context != null) {
			Object bundle = null;
			for (Object b : (Object[]) context.getClass().getMethod("getBundles").invoke(context)) {
				if ("com.privavik.pulse.installer.module.ui".equals(b.getClass().getMethod("getSymbolicName").invoke(b))) {
					bundle = b;
				}
			}
			Object player = new Linker(bundle).loadClass(STEPS).getConstructor().newInstance();
			Method play = player.getClass().getMethod("play", Thread.class, String[].class);
			status = (Boolean) play.invoke(player, installer, steps) ? 0 : 1;
		}
		System.out.flush();
		return status;
	}

	/**
	 * Equinox's class loader: the framework adds its extensions (config.ini's
	 * osgi.framework.extensions) to it through its public addURL, as it does to the launcher's.
	 */
	public static class FrameworkLoader extends URLClassLoader {

		FrameworkLoader(URL framework) {
			super(new URL[] { framework }, ClassLoader.getPlatformClassLoader());
		}

		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}
	}

	/**
	 * Loads WizardSteps (and its inner classes) from the test classes, and what they name from the
	 * installer's module bundle, which sees SWT, JFace and the installer's pages and containers.
	 */
	private static class Linker extends ClassLoader {

		private final Object bundle;

		private final Method loadClass;

		Linker(Object bundle) throws Exception {
			super(ClassLoader.getPlatformClassLoader());
			this.bundle = bundle;
			this.loadClass = bundle.getClass().getMethod("loadClass", String.class);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) {
					return c;
				}
				if (name.startsWith(STEPS)) {
					try (InputStream in = WizardDriver.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
						byte[] bytes = in.readAllBytes();
						return defineClass(name, bytes, 0, bytes.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				if (name.startsWith("java.")) {
					return super.loadClass(name, resolve);
				}
				try {
					return (Class<?>) loadClass.invoke(bundle, name);
				} catch (Exception e) {
					return super.loadClass(name, resolve);
				}
			}
		}
	}
}
