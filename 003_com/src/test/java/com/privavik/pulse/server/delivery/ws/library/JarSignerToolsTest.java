/*
 * Signs a jar through a shell wrapper that stands in for the jarsigner executable. First a
 * keystore is made with keytool, then the wrapper is written, then a one-entry jar is signed. The
 * wrapper saves its arguments to a file before running the real jarsigner, so the test can check
 * that a signature file appeared and that no password was passed as an argument.
 */
package com.privavik.pulse.server.delivery.ws.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing through the JDK's jarsigner executable (this JDK has no in-line signer class): a wrapper
 * records the arguments that the process list shows, then runs jarsigner with them.
 */
public class JarSignerToolsTest {

	@Test
	void externalSigningKeepsThePasswordsOffTheCommandLine(@TempDir Path dir) throws Exception {
		// The tools are taken from the JDK running the test, so no PATH lookup is involved.
		String bin = System.getProperty("java.home") + "/bin/";
		Path keystore = dir.resolve("keystore.p12");
		// Makes a PKCS12 keystore holding one self-signed RSA key under the alias "pulse"; the
		// store password is also the one given for the key below.
		Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-keystore", keystore.toString(), "-storepass", "secret123",
				"-alias", "pulse", "-keyalg", "RSA", "-dname", "CN=Pulse Test", "-validity", "30").inheritIO().start();
		// Exit code 0 means the keystore exists before signing starts.
		assertEquals(0, keytool.waitFor());
		Path args = dir.resolve("args");
		// A POSIX shell script: it writes its arguments to the args file, then replaces itself
		// with the real jarsigner using the same arguments.
		Path wrapper = Files.writeString(dir.resolve("jarsigner"), "#!/bin/sh\necho \"$@\" > " + args + "\nexec " + bin + "jarsigner \"$@\"\n");
		// Without the execute bit the wrapper could not be run as the signer executable.
		wrapper.toFile().setExecutable(true);
		Path jar = dir.resolve("a.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write('a');
		}

		JarSignerTools signer = new JarSignerTools();
		// The wrapper is handed over as the executable, so every argument the signer passes is
		// recorded.
		signer.initialize(keystore.toFile(), "secret123", "pulse", "secret123", null, wrapper.toFile());
		File signed = dir.resolve("signed.jar").toFile();
		signer.signJar(jar.toFile(), signed);
		try (JarFile result = new JarFile(signed)) {
			// jarsigner names the signature file after the alias in upper case, so PULSE.SF shows
			// the jar was really signed.
			assertNotNull(result.getEntry("META-INF/PULSE.SF"));
		}
		// The recorded arguments must not contain the password; the failure message shows what was
		// passed.
		assertFalse(Files.readString(args).contains("secret123"), Files.readString(args));
	}
}
