/*
 * Builds a pack folder by hand: pack.xml comes from a SoftwarePackVersion, and a plug-in jar is
 * compiled during the test from the ACTIVATOR source. TestPack.writeInstaller turns that folder
 * into an installer, and two Ant targets install and delete it. The plug-in reports its state
 * through a marker file in the data directory, written by start and deleted by stop. waitFor polls
 * for each change instead of assuming the bundle has changed state by the time the task returns.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * A pack version carrying a server plug-in (extensions/server/plugins, "server.plugin.contributions"
 * true), added to the running server through sdcinstallpack: the server installs and starts the
 * plug-in, and stops and removes it when sdcdeletesoftwarepackversion deletes the version.
 */
class PackPluginContributionsIT {

	/**
	 * The data directory comes from a system property read inside the server's JVM, so the marker
	 * lands in dataDir; Files.delete in stop throws if the marker is missing.
	 */
	private static final String ACTIVATOR = "package org.example.hello;\n"
			+ "public class Activator implements org.osgi.framework.BundleActivator {\n"
			+ "  java.nio.file.Path marker() { return java.nio.file.Path.of(System.getProperty(\"com.privavik.pulse.server.delivery.data.dir\"), \"hello.started\"); }\n"
			+ "  public void start(org.osgi.framework.BundleContext c) throws Exception { java.nio.file.Files.writeString(marker(), \"started\"); }\n"
			+ "  public void stop(org.osgi.framework.BundleContext c) throws Exception { java.nio.file.Files.delete(marker()); }\n"
			+ "}\n";

	@Test
	void serverPluginOfAPackVersionRunsWhileTheVersionIsThere(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		Path contents = work.resolve("hello");
		SoftwarePackVersion pack = new SoftwarePackVersion();
		pack.setId("hello-pack");
		pack.setVersion(Version.parseVersion("1.0.0"));
		SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
		branding.setTitle("Hello");
		branding.setVersion("1.0.0");
		pack.setBranding(branding);
		pack.setParameter("server.plugin.contributions", "true");
		Files.createDirectories(contents);
		DeliveryMarshaller.getInstance().marshalToFile(pack, contents.resolve("pack.xml").toFile());
		// The jar is named <symbolic name>_<version>.jar, matching the manifest that writePlugin
		// gives it.
		writePlugin(work, Files.createDirectories(contents.resolve("extensions/server/plugins")).resolve("org.example.hello_1.0.0.jar"));
		File installer = TestPack.writeInstaller(contents, work.resolve("hello-1.0.0.run").toFile());

		AntBuild build = new AntBuild(work,
				"  <target name='install' depends='login'><sdcinstallpack id='hello-pack' versioninternal='1.0.0' installerfile='${installer}' source='client'/></target>\n"
				+ "  <target name='delete' depends='login'><sdcdeletesoftwarepackversion id='hello-pack' version='1.0.0'/></target>\n");
		Path marker = dataDir.resolve("hello.started");
		// a clean framework: no plug-in that an earlier server of another data directory left installed
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"), List.of("-Dosgi.clean=true"))) {
			// Checked before the install, so a marker found later can only have come from this
			// plug-in's start.
			assertFalse(Files.exists(marker));
			String installed = build.run(server.getURL(""), "install", Map.of("installer", installer.getPath()));
			assertTrue(installed.contains("Install of Pack hello-pack version 1.0.0 has successfully completed."), installed);
			assertTrue(waitFor(() -> Files.exists(marker)), "the plug-in did not start");
			build.run(server.getURL(""), "delete", Map.of());
			assertTrue(waitFor(() -> !Files.exists(marker)), "the plug-in did not stop");
			// Once the delete completes, the version's folder is gone as well as its running
			// plug-in.
			assertFalse(Files.exists(dataDir.resolve("packs/hello-pack/v1.0.0")));
		}
	}

	private static void writePlugin(Path work, Path jar) throws Exception {
		// The source sits in a folder that matches its package, and javac with -d writes
		// classes/org/example/hello/Activator.class, the file read back below.
		Path source = Files.createDirectories(work.resolve("src/org/example/hello")).resolve("Activator.java");
		Files.writeString(source, ACTIVATOR);
		Path classes = Files.createDirectories(work.resolve("classes"));
		// getSystemJavaCompiler returns null on a runtime without a compiler, so this needs a JDK;
		// run returns 0 on success. The test's class path supplies org.osgi.framework.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", classes.toString(), source.toString()) != 0) {
			throw new IllegalStateException("Activator did not compile");
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Bundle-ManifestVersion 2 makes the framework read the headers below, the symbolic name
		// and the package import, as OSGi bundle headers.
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "org.example.hello");
		attributes.putValue("Bundle-Version", "1.0.0");
		attributes.putValue("Bundle-Activator", "org.example.hello.Activator");
		// The import lets the framework wire BundleActivator and BundleContext into the bundle.
		attributes.putValue("Import-Package", "org.osgi.framework");
		// The JarOutputStream writes the manifest first, and closing both streams finishes the jar
		// before writeInstaller packs it.
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
			jarOut.putNextEntry(new JarEntry("org/example/hello/Activator.class"));
			jarOut.write(Files.readAllBytes(classes.resolve("org/example/hello/Activator.class")));
			jarOut.closeEntry();
		}
	}

	/**
	 * Polls up to 120 times at 250 ms, about 30 seconds, and stops early once the condition holds;
	 * the last call gives the result, so a condition met during the final sleep still counts.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			Thread.sleep(250);
		}
		return condition.getAsBoolean();
	}
}
