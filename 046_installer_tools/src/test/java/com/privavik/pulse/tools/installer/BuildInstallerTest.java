/*
 * Tests BuildInstaller.buildInstallerInProcess end to end against a local HTTP server that stands
 * in for the installer registration endpoint. Each test writes a definition, its resource root and
 * a logo into a temporary directory, builds one or more targets, then checks the statuses, the
 * archives written and what reached the server. Builds run while holding the lock on
 * SettingsGenerator.class, because the authorization checks and the extra content provider are set
 * through static setters and must not change during another test's build. The last test reads a
 * .run installer at byte offsets to find its properties and the pack it carries.
 */
package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MLinuxPlatform;
import com.privavik.pulse.installer.model.MNativeInstaller;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MWindowsPlatform;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildInstallerTest {

	/**
	 * The %d is filled with the server's port, so the runtime settings point at this test's
	 * server. There are two targets, and the image's src is resolved under the res root that
	 * definition() creates.
	 */
	private static final String DEFINITION = """
			<installer-definition>
			  <build-settings><resource-root path="res"/></build-settings>
			  <runtime-settings><pulse-server url="http://127.0.0.1:%d/"/></runtime-settings>
			  <installer-target name="linux" sequence="install" container="pulse.gui"/>
			  <installer-target name="mac" sequence="install" container="pulse.gui"/>
			  <configuration><applicability><global/></applicability>
			    <text key="title">Admin Console</text><image key="logo" src="logo.png"/></configuration>
			</installer-definition>
			""";

	/**
	 * The bytes the image file holds; the first test compares the packed image against them byte
	 * for byte.
	 */
	private static final byte[] LOGO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	/**
	 * Collects the decompressed request bodies. JUnit creates a new instance for each test, so
	 * each test starts with this buffer empty.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	private HttpServer server;

	/**
	 * Answers as the server's installer registration does: key text, then the document it
	 * protects.
	 */
	@BeforeEach
	void startRegistration() throws Exception {
		// Port 0 lets the system pick a free port, and definition() reads the chosen port back
		// through getAddress. Binding to the loopback address keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(SettingsGenerator.REGISTER_INSTALLER_PATH, exchange -> {
			// The request body arrives gzip-compressed and is stored decompressed, so the tests
			// can search it as text.
			try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
				in.transferTo(received);
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(reply);
			// The reply is a two-byte length of 5, then those 5 bytes of key text, then the rest
			// as the protected document. The first test finds the key text under
			// CONTENT_CONTROL_KEY and the rest as installer.xml.
			out.writeShort(5);
			out.writeBytes("a1:03");
			out.writeBytes("PROTECTED");
			// The full reply is built first so its exact length can go in the headers.
			exchange.sendResponseHeaders(200, reply.size());
			exchange.getResponseBody().write(reply.toByteArray());
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopRegistration() {
		server.stop(0);
	}

	private MInstallerDefinition definition(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("res"));
		Files.write(dir.resolve("res/logo.png"), LOGO);
		// Rewritten for each test so the URL carries the port of the server started for that test.
		Files.writeString(dir.resolve("installer.xml"), DEFINITION.formatted(server.getAddress().getPort()));
		return ValidatedModelMarshaller.getInstance().unmarshalDefinition(dir.resolve("installer.xml").toFile());
	}

	/**
	 * Phase 1 of the admin console build: the settings archive of one platform, with installer.xml
	 * as the server registered it and the key to read it, the image the definition names and the
	 * files the installer needs to start.
	 */
	@Test
	void buildsTheSettingsArchiveOfAnAdminConsolePlatform(@TempDir Path dir) throws Exception {
		MInstallerDefinition definition = definition(dir);
		// The parent directory phase2 is not created here; the ZipFile check below relies on the
		// build writing this file.
		File settingsFile = dir.resolve("phase2/sdc-admin-console-settings-linux.zip").toFile();

		InstallerBuildResult result;
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			SettingsGenerator.setExtraContentProvider(null);
			// Passing true with a settings file is what makes getVerifyResult non-null below.
			// CREATE_ARCHIVE skips the native installer, so only the .tgz is checked.
			result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Collections.singleton("linux"), dir.resolve("phase1").toFile(), true, settingsFile,
					PackagingStrategy.CREATE_ARCHIVE, new NullProgressMonitor());
		}

		assertTrue(result.getBaseResults().isOK());
		assertEquals(1, result.getBuildResults().size());
		BuildResult linux = result.getBuildResults().get(0);
		assertEquals("linux", linux.getTargetOS());
		// matches(ERROR) is true only when the severity includes ERROR, so warnings pass. The
		// status text becomes the failure message.
		assertFalse(linux.getResult().matches(IStatus.ERROR), linux.getResult().toString());
		assertTrue(result.getVerifyResult().isOK());
		// Archives are named after the target and its operating system, joined by a dash.
		assertTrue(dir.resolve("phase1/linux-linux.tgz").toFile().isFile());

		String sent = received.toString(StandardCharsets.UTF_8);
		assertTrue(sent.contains("<installer-instance"), sent);
		assertTrue(sent.contains("sequence=\"install\""), sent);
		assertTrue(sent.contains("runtime-settings"), sent);
		try (ZipFile zip = new ZipFile(settingsFile)) {
			assertEquals("PROTECTED", new String(zip.getInputStream(zip.getEntry("installer.xml")).readAllBytes(), StandardCharsets.US_ASCII));
			assertEquals("a1:03", new String(new GZIPInputStream(zip.getInputStream(zip.getEntry(SettingsGenerator.CONTENT_CONTROL_KEY))).readAllBytes(), StandardCharsets.US_ASCII));
			// The image entry's name is looked up by its images/ prefix, with the content control
			// key excluded since it shares that prefix. The next assertion checks that the
			// definition sent to the server names the image by this same entry name.
			String image = zip.stream().map(e -> e.getName()).filter(n -> n.startsWith("images/") && !n.equals(SettingsGenerator.CONTENT_CONTROL_KEY)).findFirst().orElse(null);
			assertNotNull(image);
			assertTrue(sent.contains("src=\"" + image + "\""), sent);
			assertArrayEquals(LOGO, zip.getInputStream(zip.getEntry(image)).readAllBytes());
			assertNotNull(zip.getEntry(SettingsGenerator.PROPERTIES_XML));
			assertNotNull(zip.getEntry(SettingsGenerator.MANIFEST));
		}
	}

	/**
	 * No build runs without authorization checks or past a check that stops it; a target the
	 * definition lacks fails alone.
	 */
	@Test
	void refusesWhatItMayNotOrCannotBuild(@TempDir Path dir) throws Exception {
		MInstallerDefinition definition = definition(dir);
		synchronized (SettingsGenerator.class) {
			// With no checks set, the base result must be an error and no target may be built.
			BuildInstaller.setInstallerAuthorizationChecks(null);
			InstallerBuildResult unchecked = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Collections.singleton("linux"), dir.resolve("out").toFile(), false, null,
					PackagingStrategy.CREATE_INSTALLER, new NullProgressMonitor());
			assertTrue(unchecked.getBaseResults().matches(IStatus.ERROR));
			assertTrue(unchecked.getBuildResults().isEmpty());

			BuildInstaller.setInstallerAuthorizationChecks(new InstallerAuthorizationChecks() {
				@Override
				public MInstallerDefinition ensureBuildCanProceed(MInstallerDefinition def,
						com.privavik.pulse.tools.installer.model.BaseResult status, Stage stage,
						com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta meta) {
					// Returning null at BEFORE_SETTINGS stops the build there; at every other
					// stage the definition passes through unchanged.
					return stage == Stage.BEFORE_SETTINGS ? null : def;
				}
			});
			// "solaris" is not a target of the definition, so it must fail on its own and carry no
			// operating system.
			InstallerBuildResult stopped = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Arrays.asList("linux", "solaris"), dir.resolve("out").toFile(), false, null,
					PackagingStrategy.CREATE_INSTALLER, new NullProgressMonitor());
			// Reset before the assertions so that a failing assertion cannot leave the stopping
			// checks set for a later test.
			BuildInstaller.setInstallerAuthorizationChecks(null);
			assertTrue(stopped.getBaseResults().matches(IStatus.ERROR));
			assertEquals(2, stopped.getBuildResults().size());
			assertTrue(stopped.getBuildResults().get(0).getResult().matches(IStatus.ERROR));
			assertTrue(stopped.getBuildResults().get(1).getResult().matches(IStatus.ERROR));
			assertEquals(null, stopped.getBuildResults().get(1).getTargetOS());
			// The stop came before the native installer of linux was written.
			assertFalse(new File(dir.toFile(), "out/linux-linux.run").exists());
		}
	}

	/**
	 * A target whose name is no platform's and whose native installer names two has no platform
	 * to build for.
	 */
	@Test
	void findsNoPlatformForATargetOfTwoPlatforms() {
		// Both Windows and Linux are set, and "desktop" names no platform, so no single operating
		// system can be chosen.
		MPlatforms platforms = new MPlatforms();
		platforms.setWindows(new MWindowsPlatform());
		platforms.setLinux(new MLinuxPlatform());
		MInstallerTarget target = new MInstallerTarget();
		target.setName("desktop");
		target.setNativeInstaller(new MNativeInstaller());
		target.getNativeInstaller().setPlatforms(platforms);
		assertNull(BuildInstaller.getTargetOS(target));
	}

	/**
	 * An image set that names a built-in icon builds.
	 */
	@Test
	void keepsABuiltInIconOfAnImageSet(@TempDir Path dir) throws Exception {
		definition(dir);
		Path xml = dir.resolve("installer.xml");
		// Inserts an image set whose src names a built-in icon rather than a file under res, then
		// parses the definition again from the changed file.
		Files.writeString(xml, Files.readString(xml).replace("</configuration>",
				"<imageset key=\"marks\"><image src=\"icon:success\"/></imageset></configuration>"));
		MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(xml.toFile());
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			SettingsGenerator.setExtraContentProvider(null);
			InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Collections.singleton("linux"), dir.resolve("out").toFile(), false, null,
					PackagingStrategy.CREATE_ARCHIVE, new NullProgressMonitor());
			assertFalse(result.getBuildResults().get(0).getResult().matches(IStatus.ERROR),
					result.getBuildResults().get(0).getResult().toString());
		}
	}

	/**
	 * A pack build's .run carries the assembled pack where its properties say, as the server
	 * reads a pack installer and as the installer's start reads them, and its archive beside the
	 * settings; the next target of the same build still finds the image the definition names.
	 */
	@Test
	void packsTheArtifactBinIntoTheRunInstaller(@TempDir Path dir) throws Exception {
		MInstallerDefinition definition = definition(dir);
		File pack = dir.resolve("pack.zip").toFile();
		// A minimal pack with one entry, pack.xml, so both checks below can recognize it by the
		// name of its first entry.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			zip.putNextEntry(new ZipEntry("pack.xml"));
			zip.write("<pack/>".getBytes(StandardCharsets.US_ASCII));
		}
		definition.setParameters(new MParameters());
		// The pack.file parameter points the build at the pack; the same definition serves both
		// targets.
		definition.getParameters().setParams(new TreeSet<MParam>(Set.of(new MParam("pack.file", pack.getPath()))));
		synchronized (SettingsGenerator.class) {
			BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
			InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
					Arrays.asList("linux", "mac"), dir.resolve("out").toFile(), false, null,
					PackagingStrategy.CREATE_INSTALLER, new NullProgressMonitor());
			for (BuildResult target : result.getBuildResults()) {
				assertFalse(target.getResult().matches(IStatus.ERROR), target.getResult().toString());
			}
		}
		// the archive carries the same bin, beside its settings
		try (TarInputStream tar = new TarInputStream(new GZIPInputStream(new FileInputStream(dir.resolve("out/mac-macosx.tgz").toFile())))) {
			TarEntry entry;
			// Stops at the matching entry, or leaves entry null if the archive ends first. The
			// ZipInputStream below then reads that entry's bytes from the tar stream.
			while ((entry = tar.getNextEntry()) != null && !entry.getName().equals("mac-macosx/artifacts.bin")) {
			}
			assertNotNull(entry);
			assertEquals("pack.xml", new ZipInputStream(tar).getNextEntry().getName());
		}
		File run = dir.resolve("out/linux-linux.run").toFile();
		// ISO-8859-1 maps each byte to exactly one char, so char indexes in this text equal byte
		// offsets in the file.
		String text = new String(Files.readAllBytes(run.toPath()), StandardCharsets.ISO_8859_1);
		// The script's propspad value is the offset where the properties text begins. The regex
		// keeps the digits of the first match.
		int propsOffset = Integer.parseInt(text.replaceAll("(?s).*?propspad=(\\d+).*", "$1"));
		String properties = text.substring(propsOffset);
		long binOffset = Long.parseLong(properties.replaceAll("(?s).*?pulse\\.artifact\\.bin\\.offset=(\\d+).*", "$1"));
		try (InputStream in = new FileInputStream(run)) {
			// Reading a zip entry named pack.xml at the bin offset shows that the offset points at
			// the start of the pack.
			in.skip(binOffset);
			ZipInputStream zip = new ZipInputStream(in);
			assertEquals("pack.xml", zip.getNextEntry().getName());
		}
		// the installer's start reads a 4-byte length, then the properties, at the offset the script passes
		long lengthOffset = Long.parseLong(text.replaceAll("(?s).*?\"\\$0\" (\\d+) .*", "$1"));
		try (DataInputStream in = new DataInputStream(new FileInputStream(run))) {
			in.skipNBytes(lengthOffset);
			// readInt reads four bytes as a big-endian int, which gives the length of the
			// properties block that follows.
			byte[] read = new byte[in.readInt()];
			in.readFully(read);
			Properties props = new Properties();
			props.load(new ByteArrayInputStream(read));
			// Both ways of reading the properties must agree on where the pack starts.
			assertEquals(binOffset, Long.parseLong(props.getProperty("pulse.artifact.bin.offset")));
		}
	}
}
