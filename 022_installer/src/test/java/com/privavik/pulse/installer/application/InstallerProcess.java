package com.privavik.pulse.installer.application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the laid-out installer (target/installer, built by mvn package) as the README starts it:
 * Equinox with a configuration area of its own (a copy of the installer's), the settings
 * directory and the arguments given. For *IT tests, which run after package.
 */
class InstallerProcess {

	final int exitCode;
	final String output;

	InstallerProcess(Path work, Path settings, List<String> properties, String... arguments) throws Exception {
		Path configuration = work.resolve("configuration");
		Files.createDirectories(configuration);
		Files.copy(Path.of("target/installer/configuration/config.ini"), configuration.resolve("config.ini"),
				StandardCopyOption.REPLACE_EXISTING);
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpulse.settings.directory=" + settings, "-Dcom.privavik.pulse.installer.log.directory=" + work));
		command.addAll(properties);
		command.addAll(List.of("-jar", new File("target/installer/plugins/org.eclipse.equinox.launcher.jar").getAbsolutePath(),
				"-install", new File("target/installer").getAbsolutePath(), "-configuration", configuration.toString()));
		command.addAll(List.of(arguments));
		Path log = work.resolve("installer.out");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly().waitFor();
		}
		exitCode = process.exitValue();
		output = Files.readString(log, StandardCharsets.UTF_8);
	}
}
