/*
 * Drives the packaged pulsecli through PulseCli to brand installer archives from per-id properties
 * files in the server's data directory. Each test writes properties/INSTALLER-X.properties, runs
 * --brandinstaller for id X and then inspects the output. The Linux tgz is unpacked to read its
 * configuration/config.ini. The Windows test first builds a win32 installer zip from
 * target/installer and checks the failure for a missing support jar. It then adds that jar and
 * expects a Launch4j-built exe. Output names combine the shortname, version 0.0.0 and the
 * os/ws/arch values.
 */
package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --brandinstaller: the installer archive the build makes (target/installer-archives) branded with
 * the server's installer properties; the Windows .exe built around the win32 installer zip.
 */
public class BrandInstallerIT {

	/**
	 * JUnit gives each test a fresh directory, used both as the control server's data directory
	 * and for the sources and branded output.
	 */
	@TempDir
	Path dataDir;

	@Test
	void brandLinuxArchive() throws Exception {
		Files.createDirectories(dataDir.resolve("properties"));
		// The file name's suffix X matches the --id X passed below; shortname becomes the
		// archive's name prefix, as the expected example-0.0.0-linux-gtk-x86_64.tgz shows.
		Files.writeString(dataDir.resolve("properties/INSTALLER-X.properties"), "com.privavik.pulse.installer.build.shortname=example\n"
				+ "com.privavik.pulse.installer.build.execname=example\ncom.privavik.pulse.installer.splash.title=Example Installer\n");
		Path target = dataDir.resolve("branded");
		try (PulseCli cli = new PulseCli(dataDir)) {
			// Passing cli.output as the message makes a wrong exit code show the tool's full log.
			assertEquals(0, cli.run("--brandinstaller", "--id", "X", "--sourcedir", Path.of("target/installer-archives").toAbsolutePath().toString(),
					"--targetdir", target.toString(), "--launch4j", Path.of("target/tools/launch4j").toAbsolutePath().toString(), "--build", "--os", "linux",
					"--ws", "gtk", "--arch", "x86_64", "--format", "tgz"), cli.output);
		}
		String config = null;
		try (TarInputStream tar = new TarInputStream(new GZIPInputStream(Files.newInputStream(target.resolve("example-0.0.0-linux-gtk-x86_64.tgz"))))) {
			for (TarEntry entry; (entry = tar.getNextEntry()) != null;) {
				// Only the config.ini under the archive's top-level folder, named like the archive
				// itself, is kept. ISO-8859-1 maps every byte to one character, so decoding cannot
				// fail on any byte.
				if (entry.getName().equals("example-0.0.0-linux-gtk-x86_64/configuration/config.ini"))
					config = new String(tar.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
		}
		// The product id from --id and the splash title from the properties file must both land in
		// config.ini.
		assertTrue(config.contains("com.privavik.pulse.client.branding.product=X"), config);
		assertTrue(config.contains("com.privavik.pulse.installer.splash.title=Example Installer"), config);
	}

	/** --launch4j is optional: a tgz build does without it. */
	@Test
	void brandLinuxArchiveWithoutLaunch4j() throws Exception {
		Files.createDirectories(dataDir.resolve("properties"));
		Files.writeString(dataDir.resolve("properties/INSTALLER-X.properties"), "com.privavik.pulse.installer.build.shortname=example\n");
		Path target = dataDir.resolve("branded");
		try (PulseCli cli = new PulseCli(dataDir)) {
			assertEquals(0, cli.run("--brandinstaller", "--id", "X", "--sourcedir", Path.of("target/installer-archives").toAbsolutePath().toString(),
					"--targetdir", target.toString(), "--build", "--os", "linux", "--ws", "gtk", "--arch", "x86_64", "--format", "tgz"), cli.output);
		}
		// Without --launch4j the tgz is still written under the same name as in brandLinuxArchive.
		assertTrue(Files.exists(target.resolve("example-0.0.0-linux-gtk-x86_64.tgz")));
	}

	/** The installer layout as the win32 zip; Launch4j wraps it with the support jar into the .exe (x86_64 binaries). */
	@Test
	void brandWindowsExe() throws Exception {
		Files.createDirectories(dataDir.resolve("properties"));
		Files.writeString(dataDir.resolve("properties/INSTALLER-X.properties"), "com.privavik.pulse.installer.build.shortname=example\n");
		Path source = Files.createDirectories(dataDir.resolve("source"));
		Path installer = Path.of("target/installer");
		// Rebuilds the win32 installer zip from target/installer, with entry names relative to
		// that directory, so sourcedir holds pulse-installer-1.0.0-win32.zip to brand.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(source.resolve("pulse-installer-1.0.0-win32.zip")));
				Stream<Path> files = Files.walk(installer)) {
			// The cast turns the stream's iterator method into an Iterable so a for loop can use
			// it; the try block closes the Files.walk stream.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(installer.relativize(file).toString()));
				Files.copy(file, zip);
			}
		}
		Path target = dataDir.resolve("branded");
		String[] build = { "--brandinstaller", "--id", "X", "--sourcedir", source.toString(), "--targetdir", target.toString(), "--launch4j",
				Path.of("target/tools/launch4j").toAbsolutePath().toString(), "--build", "--os", "win32", "--ws", "win32", "--arch", "x86", "--format", "exe" };
		try (PulseCli cli = new PulseCli(dataDir)) {
			// No support jar exists yet, so this run must end with 254 and name the missing
			// pulse-installer-1.0.0-win32-support.jar beside the zip.
			assertEquals(254, cli.run(build), cli.output);
			assertTrue(cli.output.contains("NoSuchFileException: " + source.resolve("pulse-installer-1.0.0-win32-support.jar")), cli.output);

			// A support jar holding an empty pulse4-win32.zip entry is enough for the second run
			// to proceed.
			try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(source.resolve("pulse-installer-1.0.0-win32-support.jar")))) {
				jar.putNextEntry(new ZipEntry("pulse4-win32.zip"));
			}
			// On other architectures the test is aborted here and reported as skipped, after the
			// missing-jar check above has already passed.
			assumeTrue(System.getProperty("os.arch").equals("amd64"), "Launch4j's binaries are for x86_64");
			assertEquals(0, cli.run(build), cli.output);
		}
		// The exe is named from shortname with version 0.0.0 and os win32; its first two bytes
		// must be the MZ header of a Windows executable.
		Path exe = target.resolve("example-0.0.0-win32.exe");
		try (InputStream in = Files.newInputStream(exe)) {
			assertEquals("MZ", new String(in.readNBytes(2), StandardCharsets.ISO_8859_1));
		}
		try (ZipFile wrapped = new ZipFile(exe.toFile())) {
			// ZipFile locates entries from the end of the file, so the executable part in front
			// does not stop it reading the wrapped archive. The wrapped pulse4-win32.zip must
			// exceed half the source zip's size, so it holds the installer layout and not the
			// empty entry from the support jar.
			assertTrue(wrapped.getEntry("pulse4-win32.zip").getSize() > Files.size(source.resolve("pulse-installer-1.0.0-win32.zip")) / 2);
		}
	}
}
