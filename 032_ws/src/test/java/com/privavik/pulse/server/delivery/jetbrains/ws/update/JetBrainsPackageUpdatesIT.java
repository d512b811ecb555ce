package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IDE's update feed of the started server (/ws/user/intellij/updates/<package>/<version>).
 */
class JetBrainsPackageUpdatesIT {

	/**
	 * The IDE at the promoted version hears there is no update; one at the version before gets the
	 * next build with a patch from its own build, once the promotion's diff lists that version,
	 * and downloads the patch built for it.
	 */
	@Test
	void feedAnswersTheChannelForTheClientVersion(@TempDir Path data) throws Exception {
		IdePackageData.write(data);
		Files.writeString(data.resolve("artifacts/promoted-packages/ide-pkg/1.1/jetbrains-package-diff.xml"),
				"<jetbrains-package-diff version=\"1.1.0\"><packages><diff version=\"1.0.0\"/></packages></jetbrains-package-diff>");
		Path patch = data.resolve("artifacts/promoted-packages/ide-pkg/1.1/patches/1.0/IC-143.2-143.3-patch-unix.jar");
		Files.createDirectories(patch.getParent());
		Files.writeString(patch, "patch of the IDE");
		try (DeliveryServerProcess server = new DeliveryServerProcess(data, data.resolve("server.log"))) {
			String current = server.get("/ws/user/intellij/updates/ide-pkg/1.1");
			assertTrue(current.contains("<product name=\"Stand IDE\">") && current.contains("<code>IC</code>"), current);
			assertTrue(current.contains("<build number=\"143.2\" releaseDate=\"0\" version=\"1.0.0\">"), current);
			assertTrue(current.contains("<message>No Update available</message>"), current);

			String older = server.get("/ws/user/intellij/updates/ide-pkg/1.0");
			assertTrue(older.contains("<build number=\"143.3\" releaseDate=\"0\" version=\"1.0.1\">"), older);
			assertTrue(older.contains("<patch from=\"143.2\" size=\"0\"/>"), older);
			assertTrue(older.contains("Package Metadata Changes"), older);
			assertTrue(older.contains("url=\"" + server.getURL("/ws/user/intellij/updates/ide-pkg/1.0") + "\""), older);

			assertEquals("patch of the IDE", server.get("/ws/user/intellij/patches/ide-pkg/1.0/IC-143.2-143.3-patch-unix.jar"));
			assertEquals(404, server.status("/ws/user/intellij/patches/ide-pkg/1.1/IC-143.2-143.3-patch-unix.jar"));
		}
	}
}
