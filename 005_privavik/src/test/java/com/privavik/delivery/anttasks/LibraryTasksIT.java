package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * Third-party libraries through the Ant tasks against the started server: versions are removed
 * by version and by the number of unused versions to keep.
 */
class LibraryTasksIT {

	@Test
	void libraryVersionsAreRemoved(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		for (String version : new String[] { "1.0.0", "1.1.0", "1.2.0" })
			writeVersion(dataDir, "lib1", "Library One", version);
		AntBuild build = new AntBuild(work, ""
				+ "  <target name='remove' depends='login'><sdcremovelibrary guidorname='${library}' version='${version}'/></target>\n"
				+ "  <target name='keep' depends='login'><sdcremovelibrary guidorname='${library}' numberofunusedversionstokeep='1'/></target>\n");

		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			String removed = build.run(server.getURL(""), "remove", Map.of("library", "lib1", "version", "1.0.0"));
			assertTrue(removed.contains("- unused versions: [1.0.0, 1.1.0, 1.2.0]"), removed);
			assertTrue(removed.contains("- versions removed: [1.0.0]"), removed);
			build.run(server.getURL(""), "keep", Map.of("library", "Library One"));
			assertEquals(Arrays.asList("1.2.0"), Arrays.asList(dataDir.resolve("third-party/lib1").toFile().list()));
		}
	}

	/**
	 * A library version as the model stores it: third-party/<id>/<version>/third-party.xml.
	 */
	static void writeVersion(Path dataDir, String id, String title, String version) throws Exception {
		ThirdPartyLibraryVersion library = new ThirdPartyLibraryVersion();
		library.setId(id);
		library.setTitle(title);
		library.setVersion(new Version(version));
		ExposedIU exposed = new ExposedIU();
		exposed.setInstallableUnitId("com.example.a");
		library.getExposed().add(exposed);
		File file = dataDir.resolve("third-party/" + id + "/" + version + "/third-party.xml").toFile();
		file.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(library, file);
	}
}
