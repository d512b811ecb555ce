/*
 * Builds an IDE patch with SDCJetBrainsPatchFileCreator from a temporary IDE folder and runtime
 * jar. The test then reads the patch's .patch-info entry, validates the patch against the same
 * folder, applies it and checks the result on disk.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.patch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.JetBrainsTarget;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An IDE patch between the IDE folder and the folder the package makes of it: the runtime plug-in
 * in plugins/, bin/idea.properties pointing the IDE at the server's feed and patches.
 */
class SDCJetBrainsPatchTest {

	@Test
	void patchBuiltBetweenTwoFoldersAppliesToTheIde(@TempDir Path dir) throws Exception {
		Path ide = dir.resolve("ide");
		Files.createDirectories(ide.resolve("bin"));
		// An existing setting that must survive the patch, alongside the properties the package
		// adds.
		Files.writeString(ide.resolve("bin/idea.properties"), "idea.max.intellisense.filesize=2500\n");
		// A file the package leaves alone; it must still exist after apply.
		Files.writeString(ide.resolve("bin/idea.sh"), "#!/bin/sh\n");
		Path runtime = dir.resolve("sdc.runtime_1.0.0.jar");
		// Any bytes will do, because the test only compares the installed jar byte for byte with
		// this file.
		Files.write(runtime, new byte[] { 'P', 'K', 1, 2, 3 });
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId("ide-pkg");
		Path patchFile = dir.resolve("IC-143.2-143.3-patch-unix.jar");

		// The two URLs passed here are the exact values the assertions below expect to find in
		// idea.properties.
		SDCJetBrainsPatchFileCreator.create(JetBrainsTarget.UNIX, deliveryPackage, new HashSet<JetBrainsSoftwarePatchOperation>(),
				runtime.toFile(), null, dir.resolve("work").toFile(), ide.toFile(), "http://127.0.0.1:8080/ws/user/intellij/updates/ide-pkg/1.1",
				"http://127.0.0.1:8080/ws/user/intellij/patches/ide-pkg/1.1/", patchFile.toFile());

		Path backup = dir.resolve("backup");
		try (ZipFile zip = new ZipFile(patchFile.toFile()); InputStream info = zip.getInputStream(zip.getEntry(".patch-info"))) {
			// The patch description comes from the .patch-info entry, and the same zip supplies
			// the file contents at apply time.
			SDCJetBrainsPatch patch = new SDCJetBrainsPatch(info);
			// An empty result from validate means the IDE folder matches what the patch expects to
			// find there.
			assertTrue(patch.validate(ide.toFile()).isEmpty());
			// The backup folder receives the original files the patch replaces; idea.properties is
			// checked for there below.
			patch.apply(zip, ide.toFile(), backup.toFile(), Collections.emptyMap());
		}

		assertArrayEquals(Files.readAllBytes(runtime), Files.readAllBytes(ide.resolve("plugins/sdc.runtime_1.0.0.jar")));
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(ide.resolve("bin/idea.properties"))) {
			properties.load(in);
		}
		assertEquals("2500", properties.getProperty("idea.max.intellisense.filesize"));
		assertEquals("http://127.0.0.1:8080/ws/user/intellij/updates/ide-pkg/1.1", properties.getProperty("idea.updates.url"));
		// The plug-ins path is kept per package under the user's home folder, with the package id
		// as a path segment.
		assertEquals("${user.home}/.ideaSDC/ide-pkg/plugins", properties.getProperty("idea.plugins.path"));
		assertTrue(Files.exists(ide.resolve("bin/idea.sh")));
		assertTrue(Files.exists(backup.resolve("bin/idea.properties")));
		// The runtime is installed as the jar itself, not as an unpacked sdc-runtime folder.
		assertFalse(Files.exists(ide.resolve("plugins/sdc-runtime")));
	}
}
