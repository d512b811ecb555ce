package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --catalog: export a realm, import the edited export into another realm, verify a blueprint.
 */
public class CatalogIT {

	@TempDir
	Path dataDir;

	@Test
	void exportImportVerify() throws Exception {
		Path site = RealmData.site(dataDir.resolve("site"));
		PulseCli.model(dataDir, "realms", RealmData.realm(1, "acme", site) + RealmData.realm(2, "beta", site) + RealmData.cache(site));
		try (PulseCli cli = new PulseCli(dataDir, "1 2")) {
			Path export = dataDir.resolve("export/catalog.xml");
			Files.createDirectories(export.getParent());
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--export", "--target", export.toString(), "--all"), cli.output);
			String xml = Files.readString(export);
			assertEquals(3, xml.split("<software id=\"[^\"]*\" name=").length - 1, xml);
			assertTrue(xml.contains("name=\"Editors\"") && xml.contains("name=\"Tools\""), xml);
			assertTrue(Files.isRegularFile(export.resolveSibling("images/example.png")));

			Files.writeString(export, xml.replace("name=\"Tool\"", "name=\"Tool Pro\""));
			Path changes = dataDir.resolve("changes.log");
			assertEquals(0, cli.run("--catalog", "--realm", "beta", "--import", "--source", export.toString(), "--persist", "--changelog", changes.toString()),
					cli.output);
			String log = Files.readString(changes);
			assertTrue(log.contains("Changed name of software [org.example.tool] from [Tool] to [Tool Pro]\nFound [1] changes\nChanges persisted on server"), log);
			assertTrue(Files.readString(dataDir.resolve("model/realms.xml")).contains("value=\"Tool Pro\""));

			Path report = dataDir.resolve("verify.txt");
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--verify", "--target", report.toString(), "--blueprint", "starter"), cli.output);
			String verified = Files.readString(report);
			assertTrue(verified.contains("Resolved [Starter] to 2 IUs using:"), verified);
			assertTrue(verified.contains(":org.example.tool/1.0.0 satisfies"), verified);
		}
	}
}
