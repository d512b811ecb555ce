package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherIT {

	/**
	 * 021's launcher, copied with its pulse.args to a directory of its own as the README says,
	 * starts the installer through the Equinox launcher those arguments name; it removes both
	 * files after the run.
	 */
	@Test
	void launcherStartsTheInstallerFromPulseArgs(@TempDir Path work) throws Exception {
		Path launcher = Files.createDirectories(work.resolve("launcher"));
		Path jar = Files.copy(Path.of("target/installer/launcher/pulse-launcher.jar"), launcher.resolve("pulse-launcher.jar"));
		Path configuration = Files.createDirectories(work.resolve("configuration"));
		Files.copy(Path.of("target/installer/configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		String args = Files.readString(Path.of("target/installer/launcher/pulse.args"), StandardCharsets.UTF_8)
				.replace(new File("target/installer/configuration").getAbsolutePath(), configuration.toString());
		Files.writeString(launcher.resolve("pulse.args"), args, StandardCharsets.UTF_8);
		Path settings = Files.createDirectories(work.resolve("settings"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpulse.settings.directory=" + settings, "-Dcom.privavik.pulse.installer.log.directory=" + work,
				"-cp", jar.toString(), "com.privavik.pulse.eclipse.launcher.Main")
				.redirectErrorStream(true).redirectOutput(work.resolve("out").toFile()).start();
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		String output = Files.readString(work.resolve("out"), StandardCharsets.UTF_8);
		assertTrue(output.contains("TypedContextInitException: The specified definition file does not exist"), output);
		assertFalse(Files.exists(launcher.resolve("pulse.args")));
		assertFalse(Files.exists(jar));
	}
}
