/*
 * Drives the command line end to end against sites built in a temporary data directory: an
 * HTTP-served site is mirrored and the copy put through delete, optimize, pack200 and
 * conditioning, then an incremental update, a --bundlercp metasite and a cache refresh are each
 * checked. Every run must exit with 0, and the CLI's captured output is the failure message, so a
 * failed assertion shows what the tool printed.
 */
package com.privavik.pulse2.commandline.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --site: copy an http site, delete a unit of the copy, optimize, pack and condition it; the server's
 * metadata cache of a site refreshed. --bundlercp: the metasite of a product whose bundles a site
 * holds.
 */
public class SiteIT {

	/**
	 * Fresh for each test; each PulseCli runs with it as its data directory, which is where
	 * updateCache finds the model files.
	 */
	@TempDir
	Path dataDir;

	@Test
	void copyDeleteOptimizePackCondition() throws Exception {
		Path site = SiteData.site(dataDir.resolve("site"), "org.example.a_1.0.0", "org.example.a_1.1.0", "org.example.b_1.0.0");
		Path copy = dataDir.resolve("copy");
		// Served over HTTP so --copy reads through a URL; the finally block stops the server even
		// when an assertion fails.
		HttpServer http = SiteData.serve(site);
		try (PulseCli cli = new PulseCli(dataDir)) {
			// an http site (p2's transport)
			assertEquals(0, cli.run("--site", "--copy", "--mirror", "--source", SiteData.url(http), "--target", copy.toString()), cli.output);
			assertTrue(Files.isRegularFile(copy.resolve("plugins/org.example.b_1.0.0.jar")), cli.output);
			assertTrue(SiteData.index(copy, "content").contains("id='org.example.b'"), cli.output);

			// The filter is a regular expression over unit names, so only the org.example.b_1.0.0
			// unit matches; its content and artifact entries must both disappear.
			assertEquals(0, cli.run("--site", "--delete", "--filter", "org\\.example\\.b_.*", "--target", copy.toString()), cli.output);
			assertFalse(SiteData.index(copy, "content").contains("id='org.example.b'"), cli.output);
			assertFalse(SiteData.index(copy, "artifacts").contains("id='org.example.b'"), cli.output);

			assertEquals(0, cli.run("--site", "--optimize", "--target", copy.toString()), cli.output);
			assertTrue(cli.output.contains("Optimize Site Output\n------------------------------------\nNo errors reported."), cli.output);

			assertEquals(0, cli.run("--site", "--pack200", "--target", copy.toString()), cli.output);
			assertTrue(SiteData.index(copy, "artifacts").contains("value='packed'"), cli.output);

			Path keystore = dataDir.resolve("keystore.p12");
			// The key pair comes from the running JDK's keytool, so no keystore has to exist
			// beforehand, and the jarsigner path handed to --condition comes from the same JDK.
			String bin = System.getProperty("java.home") + "/bin/";
			Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-keystore", keystore.toString(), "-storepass", "secret123",
					"-alias", "pulse", "-keyalg", "RSA", "-dname", "CN=Pulse Test", "-validity", "30").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			assertEquals(0, cli.run("--site", "--condition", "--target", copy.toString(), "--keystore", keystore.toString(), "--keystorepass", "secret123",
					"--alias", "pulse", "--jarsigner", new File(bin + "jarsigner").getPath()), cli.output);
			try (JarFile jar = new JarFile(copy.resolve("plugins/org.example.a_1.1.0.jar").toFile())) {
				assertTrue(jar.getEntry("META-INF/PULSE.SF") != null, cli.output);
			}
			assertTrue(SiteData.index(copy, "artifacts").contains("pulse.conditioned"), cli.output);
		} finally {
			http.stop(0);
		}
	}

	@Test
	void incrementalWithPatchRemovingARequirement() throws Exception {
		// The target starts with one unit; its content index is rewritten to add a patch whose
		// change has a from requirement and no to, and the units size goes from 1 to 2 to match.
		Path target = SiteData.site(dataDir.resolve("target"), "org.example.a_1.0.0");
		Path content = target.resolve("content.xml");
		// a patch whose requirement change removes the requirement on org.example.a (no new value)
		Files.writeString(content, Files.readString(content).replace("<units size='1'>", "<units size='2'><unit id='org.example.patch' version='1.0.0'>"
				+ "<patchScope size='0'/><changes size='1'><change><from><required namespace='org.eclipse.equinox.p2.iu' name='org.example.a'"
				+ " range='[1.0.0,1.0.0]'/></from></change></changes></unit>"));
		Path source = SiteData.site(dataDir.resolve("source"), "org.example.a_1.0.1");
		try (PulseCli cli = new PulseCli(dataDir)) {
			assertEquals(0, cli.run("--site", "--incremental", "--target", target.toString(), "--source", source.toString()), cli.output);
			// Although the source holds a newer org.example.a, the run must succeed and report
			// that the target was left unchanged.
			assertTrue(cli.output.contains("No changes have been made to the target update site"), cli.output);
		}
	}

	@Test
	void bundleRCP() throws Exception {
		Path site = SiteData.site(dataDir.resolve("site"), "org.example.a_1.0.0", "org.example.b_1.0.0");
		Path product = dataDir.resolve("example.product");
		Files.writeString(product, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><product name=\"Example\" uid=\"org.example.rcp\" version=\"1.0.0\""
				+ " useFeatures=\"false\"><plugins><plugin id=\"org.example.a\"/><plugin id=\"org.example.b\"/></plugins></product>");
		Path metasite = dataDir.resolve("metasite");
		try (PulseCli cli = new PulseCli(dataDir)) {
			// The product lists both plug-ins without features, so the metasite must hold the
			// product unit and a requirement on org.example.b pinned to exactly the version the
			// site holds.
			assertEquals(0, cli.run("--bundlercp", "--product", product.toString(), "--target", metasite.toString(), "--sourceurls", site.toUri().toString()),
					cli.output);
			String content = SiteData.index(metasite, "content");
			assertTrue(content.contains("<unit id='org.example.rcp' version='1.0.0'"), content);
			assertTrue(content.contains("name='org.example.b' range='[1.0.0,1.0.0]'"), content);
		}
	}

	@Test
	void updateCache() throws Exception {
		Path site = SiteData.site(dataDir.resolve("site"), "org.example.a_1.0.0");
		try (PulseCli cli = new PulseCli(dataDir)) {
			assertEquals(0, cli.run("--site", "--updatecache", "--url", site.toUri().toString()), cli.output);
			assertTrue(cli.output.contains("Refreshed update site metadata caches for:\nfile:" + site.toAbsolutePath() + "\n"), cli.output);
			// The cache records are persisted under model/ in the data directory; the site was
			// built with one unit, hence a UnitCount of 1.
			String caches = Files.readString(dataDir.resolve("model/com.privavik.pulse2.model.UpdateSiteMetaCache.xml"));
			assertTrue(caches.contains("<attribute name=\"UnitCount\" value=\"1\"/>"), caches);
		}
	}
}
