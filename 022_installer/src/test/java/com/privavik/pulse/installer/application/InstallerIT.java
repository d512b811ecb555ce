package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerIT {

	/**
	 * A settings directory without installer.xml stops the start with the data source's report.
	 */
	@Test
	void settingsWithoutInstallerXmlFail(@TempDir Path work) throws Exception {
		Path settings = Files.createDirectories(work.resolve("settings"));
		try (InstallerProcess installer = new InstallerProcess(work, settings, List.of())) {
			String output = installer.finish();
			assertTrue(output.contains("Fatal error running the installer"), output);
			assertTrue(output.contains("TypedContextInitException: The specified definition file does not exist"), output);
		}
	}
}
