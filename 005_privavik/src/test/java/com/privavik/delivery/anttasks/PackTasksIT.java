package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.nio.file.Path;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Software packs through the Ant tasks against the started server, with the small pack that
 * TestPack makes.
 */
class PackTasksIT {

	private static final String TARGETS = ""
			+ "  <target name='build' depends='login'><sdcbuildpack id='demo' packcontents='${contents}' versioninternal='1.0.0' workdir='${work}'/></target>\n";

	/**
	 * A pack build needs a licence that authorizes building packs: the API token of a server
	 * without one grants no pack builds, and the task refuses.
	 */
	@Test
	void packBuildIsRefusedWithoutALicenceForIt(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		Path contents = TestPack.write(work.resolve("demo"), "demo", "1.0.0");
		AntBuild build = new AntBuild(work, TARGETS);
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			BuildException refused = assertThrows(BuildException.class, () -> build.run(server.getURL(""), "build",
					Map.of("contents", contents.toString(), "work", work.toString())));
			assertEquals("Not authorized to build packs", refused.getMessage());
		}
	}
}
