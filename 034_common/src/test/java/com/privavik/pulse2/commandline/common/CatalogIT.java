/*
 * Tests pulsecli's --catalog export, import and verify against a control server whose
 * model/realms.xml is written beforehand from RealmData. exportImportVerify serves RealmData's p2
 * site over http and exports realm acme. It edits that export, imports it into realm beta with
 * --persist and a change log, re-exports beta, and then verifies blueprint starter. The other
 * tests check three things: imported new software and blueprints round-trip, a trailing slash on
 * an icon name is dropped on export, and software that implies each other verifies without errors.
 */
package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --catalog: export a realm, import the edited export into another realm (a new icon created) and
 * export that, verify a blueprint against the realm's http site; software new to the realm imported
 * with its summary and units, and a new blueprint with its summary and software entries, and
 * exported with them.
 */
public class CatalogIT {

	@TempDir
	Path dataDir;

	@Test
	void exportImportVerify() throws Exception {
		// The served address becomes the id of the update site and its cache, so both realms refer
		// to the same cached site.
		HttpServer http = SiteData.serve(RealmData.site(dataDir.resolve("site")));
		String site = SiteData.url(http);
		PulseCli.model(dataDir, "realms", RealmData.realm(1, "acme", site) + RealmData.realm(2, "beta", site) + RealmData.cache(site));
		// Admin sees realms 1 and 2. The model file is written above, before the server starts, as
		// PulseCli.model requires.
		try (PulseCli cli = new PulseCli(dataDir, "1 2")) {
			Path export = dataDir.resolve("export/catalog.xml");
			Files.createDirectories(export.getParent());
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--export", "--target", export.toString(), "--all"), cli.output);
			String xml = Files.readString(export);
			// Splitting on the software-element pattern gives one piece more than there are
			// matches, so three software entries give four pieces.
			assertEquals(3, xml.split("<software id=\"[^\"]*\" name=").length - 1, xml);
			assertTrue(xml.contains("name=\"Editors\"") && xml.contains("name=\"Tools\""), xml);
			// Export writes each icon into an images folder beside the catalog file, under the
			// icon's Name.
			assertTrue(Files.isRegularFile(export.resolveSibling("images/example.png")));

			// the tool renamed, and given an icon the realm has not: the import creates it
			Files.writeString(export, xml.replace("name=\"Tool\"", "name=\"Tool Pro\"")
					.replaceFirst("(<software id=\"org.example.tool\"[^>]*icon=\")example.png\"", "$1tool.png\""));
			// The edit above renames Tool and points its icon at tool.png, which realm beta lacks;
			// writing that image beside the export lets the import create the icon.
			Files.writeString(export.resolveSibling("images/tool.png"), "icon of the tool");
			Path changes = dataDir.resolve("changes.log");
			// Beta's software ids match acme's, so importing the edited export into beta yields
			// exactly the two changes, which --persist stores and --changelog records.
			assertEquals(0, cli.run("--catalog", "--realm", "beta", "--import", "--source", export.toString(), "--persist", "--changelog", changes.toString()),
					cli.output);
			String log = Files.readString(changes);
			assertTrue(log.contains("Changed name of software [org.example.tool] from [Tool] to [Tool Pro]\nChanged icon of software [org.example.tool] to [tool.png]\n"
					+ "Found [2] changes\nChanges persisted on server"), log);
			// The persisted rename must reach the server's model file, not only the log.
			assertTrue(Files.readString(dataDir.resolve("model/realms.xml")).contains("value=\"Tool Pro\""));

			Path beta = dataDir.resolve("beta/catalog.xml");
			Files.createDirectories(beta.getParent());
			assertEquals(0, cli.run("--catalog", "--realm", "beta", "--export", "--target", beta.toString(), "--all"), cli.output);
			// Re-exporting beta checks that the new icon is attached to the tool and that its
			// bytes round-trip unchanged.
			assertTrue(Files.readString(beta).matches("(?s).*<software id=\"org.example.tool\"[^>]*icon=\"tool.png\".*"), Files.readString(beta));
			assertEquals("icon of the tool", Files.readString(beta.resolveSibling("images/tool.png")));

			Path report = dataDir.resolve("verify.txt");
			// Verify resolves blueprint starter against the served site; its one required software
			// is org.example.tool, whose 1.0.0 unit must satisfy it.
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--verify", "--target", report.toString(), "--blueprint", "starter"), cli.output);
			String verified = Files.readString(report);
			assertTrue(verified.contains("Resolved [Starter] to 2 IUs using:"), verified);
			assertTrue(verified.contains(":org.example.tool/1.0.0 satisfies"), verified);
		} finally {
			// Stopped in finally, so a failed assertion does not leave the http port bound.
			http.stop(0);
		}
	}

	@Test
	void importedNewSoftwareAndBlueprintAreExportedWithTheirSummariesAndEntries() throws Exception {
		// Here the site is only a file: address, which this test never fills.
		String site = dataDir.resolve("site").toUri().toString();
		PulseCli.model(dataDir, "realms", RealmData.realm(1, "acme", site) + RealmData.cache(site));
		try (PulseCli cli = new PulseCli(dataDir)) {
			Path export = dataDir.resolve("export/catalog.xml");
			Files.createDirectories(export.getParent());
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--export", "--target", export.toString(), "--all"), cli.output);
			// Beta carries a summary, a required range and an optional unit. Kit is a blueprint
			// whose opening tag is left unclosed, so editor and viewer become its entries.
			String beta = "<software id=\"org.vt.beta\" name=\"Beta\" freelance=\"false\" icon=\"example.png\"> <summary>Beta summary</summary>"
					+ " <required id=\"org.vt.beta.core\" range=\"[1.0.0,2.0.0)\" namespace=\"org.eclipse.equinox.p2.iu\"/>"
					+ " <optional id=\"org.vt.docs\" namespace=\"org.eclipse.equinox.p2.iu\" feature=\"false\"/> </software>";
			String editor = "<software id=\"org.example.editor\" freelance=\"false\"/>", viewer = "<software id=\"org.example.viewer\" freelance=\"false\"/>";
			String kit = "<blueprint id=\"kit\" name=\"Kit\" freelance=\"false\" icon=\"example.png\"> <summary>Kit summary</summary>";
			// Inserting before the first existing blueprint closes kit and reopens that blueprint,
			// which keeps the XML well formed.
			Files.writeString(export, Files.readString(export).replace("<blueprint ", beta + kit + editor + viewer + "</blueprint><blueprint "));
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--import", "--source", export.toString(), "--persist"), cli.output);

			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--export", "--target", export.toString(), "--all"), cli.output);
			// Whitespace is collapsed so the export's indentation cannot break the exact string
			// matches.
			String xml = Files.readString(export).replaceAll("\\s+", " ");
			assertTrue(xml.contains(beta) && xml.contains(kit), xml);
			// Only the text from kit up to its closing tag is searched, so both entries must sit
			// inside kit itself.
			String blueprint = xml.substring(xml.indexOf(kit), xml.indexOf("</blueprint>", xml.indexOf(kit)));
			assertTrue(blueprint.contains(editor) && blueprint.contains(viewer), xml);
		}
	}

	@Test
	void iconNameEndingInSlashIsExportedWithoutIt() throws Exception {
		String site = dataDir.resolve("site").toUri().toString();
		// Only the icon's Name gains a trailing slash; the export must still write example.png.
		PulseCli.model(dataDir, "realms", RealmData.realm(1, "acme", site).replace("\"example.png\"", "\"example.png/\"") + RealmData.cache(site));
		try (PulseCli cli = new PulseCli(dataDir)) {
			Path export = dataDir.resolve("export/catalog.xml");
			Files.createDirectories(export.getParent());
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--export", "--target", export.toString(), "--all"), cli.output);
			assertTrue(Files.readString(export).contains("icon=\"example.png\""), Files.readString(export));
		}
	}

	@Test
	void softwareImplyingEachOtherIsVerified() throws Exception {
		String site = RealmData.site(dataDir.resolve("site")).toUri().toString();
		// implies wraps one SoftwareId in an ImpliedSoftware attribute; below, tool implies viewer
		// and viewer implies tool, forming a cycle.
		String implies = "<attribute name=\"ImpliedSoftware\"><value class=\"" + RealmData.P + "ImpliedSoftware\">%s</value></attribute>";
		// The Title attribute for Tool differs from the category's value="Tools", so each replace
		// adds the attribute to exactly one software object.
		String realm = RealmData.realm(1, "acme", site)
				.replace(RealmData.value("Title", "Tool"), RealmData.value("Title", "Tool") + String.format(implies, RealmData.value("SoftwareId", "org.example.viewer")))
				.replace(RealmData.value("Title", "Viewer"), RealmData.value("Title", "Viewer") + String.format(implies, RealmData.value("SoftwareId", "org.example.tool")));
		PulseCli.model(dataDir, "realms", realm + RealmData.cache(site));
		try (PulseCli cli = new PulseCli(dataDir)) {
			Path report = dataDir.resolve("verify.txt");
			// Uses --base starter; a zero error count means the cycle caused no errors. The report
			// is appended to the message for diagnosis.
			assertEquals(0, cli.run("--catalog", "--realm", "acme", "--verify", "--target", report.toString(), "--base", "starter"), cli.output);
			assertTrue(cli.output.contains("Found 0 blueprints and 0 software with errors"), cli.output + Files.readString(report));
		}
	}
}
