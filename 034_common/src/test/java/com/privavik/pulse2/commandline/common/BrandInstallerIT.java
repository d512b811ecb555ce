package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --brandinstaller: the installer archive the build makes (target/installer-archives) branded with
 * the server's installer properties.
 */
public class BrandInstallerIT {

	@TempDir
	Path dataDir;

	@Test
	void brandLinuxArchive() throws Exception {
		Files.createDirectories(dataDir.resolve("properties"));
		Files.writeString(dataDir.resolve("properties/INSTALLER-X.properties"), "com.privavik.pulse.installer.build.shortname=example\n"
				+ "com.privavik.pulse.installer.build.execname=example\ncom.privavik.pulse.installer.splash.title=Example Installer\n");
		Path target = dataDir.resolve("branded");
		try (PulseCli cli = new PulseCli(dataDir)) {
			assertEquals(0, cli.run("--brandinstaller", "--id", "X", "--sourcedir", Path.of("target/installer-archives").toAbsolutePath().toString(),
					"--targetdir", target.toString(), "--launch4j", Path.of("target/tools/launch4j").toAbsolutePath().toString(), "--build", "--os", "linux",
					"--ws", "gtk", "--arch", "x86_64", "--format", "tgz"), cli.output);
		}
		String config = null;
		try (TarInputStream tar = new TarInputStream(new GZIPInputStream(Files.newInputStream(target.resolve("example-0.0.0-linux-gtk-x86_64.tgz"))))) {
			for (TarEntry entry; (entry = tar.getNextEntry()) != null;) {
				if (entry.getName().equals("example-0.0.0-linux-gtk-x86_64/configuration/config.ini"))
					config = new String(tar.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
		}
		assertTrue(config.contains("com.privavik.pulse.client.branding.product=X"), config);
		assertTrue(config.contains("com.privavik.pulse.installer.splash.title=Example Installer"), config);
	}
}
