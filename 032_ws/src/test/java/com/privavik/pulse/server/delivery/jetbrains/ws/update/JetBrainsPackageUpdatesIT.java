package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.jetbrains.ws.patch.SDCJetBrainsPatch;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IDE's update feed of the started server (/ws/user/intellij/updates/<package>/<version>) and
 * the patches it makes (/ws/user/intellij/patches/<package>/<version>/<file>).
 */
class JetBrainsPackageUpdatesIT {

	/**
	 * The IDE at the promoted version hears there is no update. One at the version before hears
	 * the same while the server builds the patch from its build (the promotion's diff does not list
	 * its version yet); then it gets the next build with that patch, which downloads and applies
	 * onto the IDE's folder of the pack.
	 */
	@Test
	void feedAnswersTheChannelForTheClientVersion(@TempDir Path data) throws Exception {
		IdePackageData.write(data);
		try (DeliveryServerProcess server = new DeliveryServerProcess(data, data.resolve("server.log"))) {
			String current = server.get("/ws/user/intellij/updates/ide-pkg/1.1");
			assertTrue(current.contains("<product name=\"Stand IDE\">") && current.contains("<code>IC</code>"), current);
			assertTrue(current.contains("<build number=\"143.2\" releaseDate=\"0\" version=\"1.0.0\">"), current);
			assertTrue(current.contains("<message>No Update available</message>"), current);

			String older = server.get("/ws/user/intellij/updates/ide-pkg/1.0");
			assertTrue(older.contains("<message>No Update available</message>"), older);
			long end = System.currentTimeMillis() + 60000;
			while (!older.contains("<patch ") && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				older = server.get("/ws/user/intellij/updates/ide-pkg/1.0");
			}
			assertTrue(older.contains("<build number=\"143.3\" releaseDate=\"0\" version=\"1.0.1\">"), older);
			assertTrue(older.contains("<patch from=\"143.2\" size=\"0\"/>"), older);
			assertTrue(older.contains("Package Metadata Changes"), older);
			assertTrue(older.contains("url=\"" + server.getURL("/ws/user/intellij/updates/ide-pkg/1.0") + "\""), older);

			// the download is the updater jar with the patch (patch-file.zip) in it
			Path patchFile = data.resolve("patch-file.zip");
			try (InputStream in = new URL(server.getURL("/ws/user/intellij/patches/ide-pkg/1.0/IC-143.2-143.3-patch-unix.jar")).openStream();
					ZipInputStream jar = new ZipInputStream(in)) {
				while (!jar.getNextEntry().getName().equals("patch-file.zip")) {
				}
				Files.copy(jar, patchFile);
			}
			Path ide = data.resolve("packs/ide-pack/1.0.0/ide/linux");
			try (ZipFile zip = new ZipFile(patchFile.toFile()); InputStream info = zip.getInputStream(zip.getEntry(".patch-info"))) {
				SDCJetBrainsPatch patch = new SDCJetBrainsPatch(info);
				assertTrue(patch.validate(ide.toFile()).isEmpty());
				patch.apply(zip, ide.toFile(), data.resolve("backup").toFile(), Collections.emptyMap());
			}
			assertTrue(Files.isRegularFile(ide.resolve("plugins/sdc-runtime/resources/metadata.xml")));
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(ide.resolve("bin/idea.properties"))) {
				properties.load(in);
			}
			assertEquals("2500", properties.getProperty("idea.max.intellisense.filesize"));
			// the patched IDE asks the feed of the promoted version
			assertEquals(server.getURL("/ws/user/intellij/updates/ide-pkg/1.1"), properties.getProperty("idea.updates.url"));
			assertEquals(server.getURL("/ws/user/intellij/patches/ide-pkg/1.1/"), properties.getProperty("idea.patches.url"));

			assertEquals(404, server.status("/ws/user/intellij/patches/ide-pkg/1.1/IC-143.2-143.3-patch-unix.jar"));
			assertEquals(404, server.status("/ws/user/intellij/site/patches/ide-pkg/1.1"));
		}
	}
}
