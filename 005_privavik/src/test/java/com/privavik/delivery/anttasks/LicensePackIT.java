/*
 * Starts a server whose token store accepts the build's token and runs sdcimportlicensepack on an
 * arbitrary file. The test expects the refusal as a BuildException, then checks the data directory
 * once the server is closed.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A licence pack given to sdcimportlicensepack is refused: a session signed in with an API token
 * may not import licences, and nothing reaches the server's licences.
 */
class LicensePackIT {

	@Test
	void licensePackIsRefused(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		Path pack = work.resolve("team.licensepack");
		// The content is arbitrary text; the assertion expects an authorization refusal, not a
		// format error.
		Files.write(pack, "a licence pack made by the test, in no key's format".getBytes("UTF-8"));
		AntBuild build = new AntBuild(work,
				"  <target name='license' depends='login'><sdcimportlicensepack licensepackfile='${pack}'/></target>\n");

		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			BuildException refused = assertThrows(BuildException.class,
					() -> build.run(server.getURL(""), "license", Map.of("pack", pack.toString())));
			assertEquals("Not authorized to import licenses", refused.getMessage());
		}
		// The licences folder must not even exist after the server has stopped.
		assertFalse(Files.exists(dataDir.resolve("system-config/licenses")));
	}
}
