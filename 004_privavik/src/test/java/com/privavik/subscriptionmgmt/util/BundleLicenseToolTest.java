package com.privavik.subscriptionmgmt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BundleLicenseTool started as its user starts it: a keystore with the signing key, its password
 * on standard input.
 */
class BundleLicenseToolTest {

	/**
	 * The licences are signed, but writing them needs the licence-pack key, which this code base
	 * does not hold: the tool refuses and leaves no licence pack.
	 */
	@Test
	void refusesWithoutTheLicencePackKey(@TempDir Path dir) throws Exception {
		File java = new File(System.getProperty("java.home"), "bin/java");
		Path keystore = Files.createDirectories(dir.resolve("ws/PKITesting")).resolve("keystore.jks");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "Privavik", "-keyalg", "RSA", "-dname", "CN=Licences", "-keystore", keystore.toString(),
				"-storepass", "secret1", "-keypass", "secret1", "-storetype", "JKS").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		Process tool = new ProcessBuilder(List.of(java.getPath(), "--add-exports", "jdk.jartool/sun.security.tools.jarsigner=ALL-UNNAMED",
				"-Dtarget.directory=" + dir.resolve("out"), "-Ddev.workspace=" + dir.resolve("ws"),
				"-cp", System.getProperty("java.class.path"), BundleLicenseTool.class.getName()))
				.redirectErrorStream(true).redirectOutput(dir.resolve("tool.log").toFile()).start();
		tool.getOutputStream().write("secret1\n".getBytes(StandardCharsets.UTF_8));
		tool.getOutputStream().close();
		assertTrue(tool.waitFor(2, TimeUnit.MINUTES));
		String log = Files.readString(dir.resolve("tool.log"));
		assertEquals(1, tool.exitValue(), log);
		assertTrue(log.contains("jar signed."), log);
		assertTrue(log.contains("java.io.IOException: The licence-pack key is not available: the licence data cannot be written"), log);
		try (var files = Files.walk(dir.resolve("out"))) {
			assertTrue(files.noneMatch(file -> file.toString().endsWith(".licensepack")));
		}
	}
}
