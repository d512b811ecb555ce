package com.privavik.pulse.installer.application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the laid-out installer (target/installer, built by mvn package) as the README starts it:
 * the Equinox launcher with a configuration area of its own (a copy of the installer's), the
 * settings directory, the system properties and the arguments given, before them the command
 * prefix given (such as faketime). Its window uses the DISPLAY of the tests. For *IT tests.
 */
class InstallerProcess implements AutoCloseable {

	final Path work;
	private final Process process;
	private final Path out;

	InstallerProcess(Path work, Path settings, List<String> prefix, List<String> properties, String... arguments) throws Exception {
		this(work, settings, prefix, properties, null, arguments);
	}

	/**
	 * The installer started by a test-side driver (a main class among the test classes, such as
	 * WizardDriver) that runs the same layout in its process: it gets the layout, the
	 * configuration area and the arguments.
	 */
	InstallerProcess(Path work, Path settings, List<String> properties, Class<?> driver, String... arguments) throws Exception {
		this(work, settings, List.of(), properties, driver, arguments);
	}

	private InstallerProcess(Path work, Path settings, List<String> prefix, List<String> properties, Class<?> driver, String... arguments)
			throws Exception {
		this.work = work;
		Path configuration = Files.createDirectories(work.resolve("configuration"));
		Files.copy(Path.of("target/installer/configuration/config.ini"), configuration.resolve("config.ini"),
				StandardCopyOption.REPLACE_EXISTING);
		List<String> command = new ArrayList<>(prefix);
		command.addAll(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpulse.settings.directory=" + settings, "-Dcom.privavik.pulse.installer.log.directory=" + work,
				"-Dpulse.installer.directory=" + new File("target/installer").getAbsolutePath()));
		command.addAll(properties);
		if (driver == null) {
			command.addAll(List.of("-jar", new File("target/installer/plugins/org.eclipse.equinox.launcher.jar").getAbsolutePath(),
					"-install", new File("target/installer").getAbsolutePath(), "-configuration", configuration.toString()));
		} else {
			command.addAll(List.of("-cp", new File("target/test-classes").getAbsolutePath(), driver.getName(),
					new File("target/installer").getAbsolutePath(), configuration.toString()));
		}
		command.addAll(List.of(arguments));
		out = work.resolve("installer.out");
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	InstallerProcess(Path work, Path settings, List<String> properties, String... arguments) throws Exception {
		this(work, settings, List.of(), properties, arguments);
	}

	/**
	 * Waits for the run to end (five minutes at most) and gives what it wrote to the console.
	 */
	String finish() throws Exception {
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly().waitFor();
		}
		return Files.readString(out, StandardCharsets.UTF_8);
	}

	/**
	 * Runs the installed uninstaller as a user starts it: the executable in the profile directory's
	 * Uninstaller, from that folder, with the environment and arguments given. Waits for it to end
	 * (five minutes at most) and gives what it wrote to the console (kept in out).
	 */
	static String uninstaller(Path profile, Path out, Map<String, String> environment, String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of(profile.resolve("Uninstaller/one-uninstall").toString()));
		command.addAll(List.of(arguments));
		ProcessBuilder builder = new ProcessBuilder(command).directory(profile.resolve("Uninstaller").toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile());
		builder.environment().putAll(environment);
		Process process = builder.start();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly().waitFor();
		}
		return Files.readString(out, StandardCharsets.UTF_8);
	}

	boolean isAlive() {
		return process.isAlive();
	}

	/**
	 * Ends the run and what it started (the installer under a command prefix).
	 */
	public void close() throws Exception {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly().waitFor();
	}
}
