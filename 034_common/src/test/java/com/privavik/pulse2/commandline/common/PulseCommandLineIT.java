/*
 * Checks the tool's start-up paths through PulseCli. A run with no arguments or with two tools
 * prints usage, and a wrong password is refused at sign-in. Missing server properties are read
 * from standard input. --site --listusedsites lists the update sites a realm model refers to.
 */
package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tools' start: usage for a run without one tool, sign-in against the control server.
 */
public class PulseCommandLineIT {

	@TempDir
	Path dataDir;

	@Test
	void usageAndSignIn() throws Exception {
		try (PulseCli cli = new PulseCli(dataDir)) {
			// Without --serverdef the run ends with 255, and the usage names that option.
			assertEquals(255, cli.runRaw(), cli.output);
			assertTrue(cli.output.contains("--serverdef"), cli.output);

			// Two tools in one run also end with 255, with the usage title shown.
			assertEquals(255, cli.run("--site", "--listusedsites", "--bundlercp"), cli.output);
			assertTrue(cli.output.contains("Pulse command-line tools - version"), cli.output);

			// A definition with a wrong password reaches sign-in and fails there with 254.
			assertEquals(254, cli.runRaw("--serverdef", cli.serverDef("wrong").toString(), "--site", "--listusedsites"), cli.output);
			assertTrue(cli.output.contains("Validating credentials with Pulse server...\n Invalid username or password"), cli.output);
		}
	}

	/** The missing server.url and server.user, piped in one after the other. */
	@Test
	void serverPropertiesFromStandardInput() throws Exception {
		try (PulseCli cli = new PulseCli(dataDir)) {
			Path serverDef = Files.writeString(dataDir.resolve("server.properties"), "server.password=secret\n");
			// The lines are consumed in order, first the URL and then the user, matching the two
			// properties absent from the file.
			cli.input = "http://127.0.0.1:" + cli.getServer().getPort() + "\nadmin\n";
			assertEquals(0, cli.runRaw("--serverdef", serverDef.toString(), "--site", "--listusedsites"), cli.output);
		}
	}

	@Test
	void listUsedSites() throws Exception {
		// The update site is referenced only by its cache id; the listing prints that id and then
		// the count.
		PulseCli.model(dataDir, "realm", "<object class=\"com.privavik.pulse2.model.RealmUpdateSite\"><attribute name=\"Id\" value=\"1\"/>"
				+ "<attribute name=\"UpdateSite\"><ref class=\"com.privavik.pulse2.model.UpdateSiteMetaCache\" id=\"http://example.com/tools\"/></attribute></object>"
				+ "<object class=\"com.privavik.pulse2.model.UpdateSiteMetaCache\"><attribute name=\"Id\" value=\"http://example.com/tools\"/></object>");
		try (PulseCli cli = new PulseCli(dataDir)) {
			assertEquals(0, cli.run("--site", "--listusedsites"), cli.output);
			assertTrue(cli.output.contains("http://example.com/tools\nThere are 1 update sites currently in use."), cli.output);
		}
	}
}
