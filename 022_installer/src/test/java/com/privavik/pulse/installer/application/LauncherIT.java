/*
 * Runs the launcher jar end to end in its own JVM against a fixture built under a temporary
 * directory, and checks that an unattended install through it succeeds. The jar and config.ini are
 * copied out of the build output, pulse.args is rewritten to name the copied configuration and to
 * carry the response-file arguments, and the launcher is then started with system properties
 * pointing at the fixture's settings, artifacts and digest.
 */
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
	 * starts the installer through the Equinox launcher those arguments name, with the arguments
	 * they add (an unattended response file): the package is installed; the launcher removes both
	 * files after the run.
	 */
	@Test
	void launcherRunsTheInstallFromPulseArgs(@TempDir Path work) throws Exception {
		InstallerFixture fixture = InstallerFixture.build(work, "fixture", "1.0.0", false, "example");
		Path base = work.resolve("base");
		Path result = work.resolve("result.txt");
		// The response file's path is appended to pulse.args below; result.txt and base are read
		// after the run to judge the outcome.
		Path response = InstallerIT.response(work, base, base.resolve("example"), result);

		Path launcher = Files.createDirectories(work.resolve("launcher"));
		// Files.copy without REPLACE_EXISTING fails if the target exists, which the freshly
		// created launcher directory rules out.
		Path jar = Files.copy(Path.of("target/installer/launcher/pulse-launcher.jar"), launcher.resolve("pulse-launcher.jar"));
		Path configuration = Files.createDirectories(work.resolve("configuration"));
		Files.copy(Path.of("target/installer/configuration/config.ini"), configuration.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
		// The build-time configuration path is swapped for the copy's path, then two
		// newline-terminated lines are added: the unattended flag and the response file path.
		String args = Files.readString(Path.of("target/installer/launcher/pulse.args"), StandardCharsets.UTF_8)
				.replace(new File("target/installer/configuration").getAbsolutePath(), configuration.toString())
				+ "--unattended\n" + response + "\n";
		Files.writeString(launcher.resolve("pulse.args"), args, StandardCharsets.UTF_8);
		// The child runs on the same Java as the test, taken from java.home; stderr is merged into
		// stdout and written to work/out, which serves as the message of the result assertion.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpulse.settings.directory=" + fixture.settings, "-Dpulse.artifact.bin.path=" + fixture.artifacts,
				"-Dpulse.integrity.digest.artifacts=" + fixture.digest,
				"-Duser.home=" + Files.createDirectories(work.resolve("home")),
				"-Dpulse.installer.directory=" + new File("target/installer").getAbsolutePath(),
				"-Dcom.privavik.pulse.installer.log.directory=" + work,
				"-cp", jar.toString(), "com.privavik.pulse.eclipse.launcher.Main")
				.redirectErrorStream(true).redirectOutput(work.resolve("out").toFile()).start();
		// Fails if the launcher has not exited within five minutes; the exit code itself is not
		// asserted, only the result text and the installed jar.
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		String output = Files.readString(work.resolve("out"), StandardCharsets.UTF_8);
		assertTrue(Files.readString(result).contains("Success: the software was installed."), output);
		assertTrue(Files.isRegularFile(base.resolve("Common/plugins/example.one_1.0.0.jar")));
		// The launcher deletes its pulse.args and its own jar after the run, so neither may remain
		// in the launcher directory.
		assertFalse(Files.exists(launcher.resolve("pulse.args")));
		assertFalse(Files.exists(jar));
	}
}
