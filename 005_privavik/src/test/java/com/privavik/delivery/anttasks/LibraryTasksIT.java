/*
 * Runs the library Ant tasks against a DeliveryServerProcess started on a temporary data directory
 * that each test seeds first: the token store, the runtime settings, and versions written with
 * writeVersion. twoJarSite makes the archived p2 site that the import reads, and siteContent reads
 * back the content.jar the server then serves. The first test's steps run in order, each depending
 * on the versions the step before left in third-party/lib1. The second test checks files on disk
 * after the server is closed. ImportMistakesIT uses twoJarSite too.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * Third-party libraries through the Ant tasks against the started server: a new version of a
 * library is imported from an archived p2 site of two jars and served from the library's site;
 * importing it again with skipifexists is skipped; versions are removed by version and by the
 * number of unused versions to keep; a zip of a version is imported into that version's folder
 * alone.
 */
class LibraryTasksIT {

	@Test
	void libraryIsImportedListedSkippedAndRemoved(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		// Library imports read the runtime settings, so they are written before the server starts.
		ModelData.serverRuntime(dataDir);
		// Two versions already exist, so after the import lib1 has three: 1.0.0, 1.1.0 and 2.0.0.
		writeVersion(dataDir, "lib1", "Library One", "1.0.0");
		writeVersion(dataDir, "lib1", "Library One", "1.1.0");
		// The site is built at 2.0.0, the version the import takes from com.example.a's unit
		// through versionfromiu.
		File archive = twoJarSite(work.resolve("site.zip").toFile(), "2.0.0");
		// The import and keep targets name the library by its title and the remove target by its
		// id; both reach third-party/lib1 here.
		AntBuild build = new AntBuild(work, ""
				+ "  <target name='import' depends='login'><sdcimportlibrary guidorname='Library One' versionfromiu='com.example.a' archivefile='${archive}' skipifexists='true'/></target>\n"
				+ "  <target name='remove' depends='login'><sdcremovelibrary guidorname='lib1' version='1.0.0'/></target>\n"
				+ "  <target name='keep' depends='login'><sdcremovelibrary guidorname='Library One' numberofunusedversionstokeep='1'/></target>\n");
		Map<String, String> properties = Map.of("archive", archive.getPath());

		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			build.run(server.getURL(""), "import", properties);
			// The served content.jar must list both units, the required com.example.b as well as
			// the one the import named.
			String content = siteContent(new URL(server.getURL("/site/lib1/2.0.0/content.jar")));
			assertTrue(content.contains("id='com.example.a'") && content.contains("id='com.example.b'"), content);
			// A 200 shows that the required bundle's jar was copied onto the site as well as being
			// listed in its metadata.
			assertEquals(200, server.status("/site/lib1/2.0.0/plugins/com.example.b_2.0.0.jar"));

			// The second run finds 2.0.0 on the server, and with skipifexists it prints the skip
			// and returns without a BuildException.
			String again = build.run(server.getURL(""), "import", properties);
			assertTrue(again.contains("Version already exists on server; skipifexists is set"), again);

			String removed = build.run(server.getURL(""), "remove", Map.of());
			// The printed list still holds 1.0.0 beside the other two, in ascending version order.
			assertTrue(removed.contains("- unused versions: [1.0.0, 1.1.0, 2.0.0]"), removed);
			// With 1.1.0 and 2.0.0 left unused, keeping one removes 1.1.0, so the library folder
			// ends up holding only 2.0.0.
			build.run(server.getURL(""), "keep", Map.of());
			assertEquals(Arrays.asList("2.0.0"), Arrays.asList(dataDir.resolve("third-party/lib1").toFile().list()));
		}
	}

	/**
	 * The zip carries files for 2.0.0 and also a notes file for 1.0.0. Only the 2.0.0 folder may
	 * take them, and 1.0.0 keeps what it had.
	 */
	@Test
	void zipImportFillsOnlyTheVersionsItNames(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		AntBuild.allowToken(dataDir);
		ModelData.serverRuntime(dataDir);
		writeVersion(dataDir, "lib1", "Library One", "1.0.0");
		// The server's own 1.0.0 notes are the text that the last assertion expects to find
		// unchanged.
		Files.writeString(Files.createDirectories(dataDir.resolve("third-party/lib1/1.0.0/docs")).resolve("notes.txt"), "1.0.0 notes");
		// This version is written under work, not under the data directory, only so that its model
		// file can be copied into the zip.
		writeVersion(work, "lib1", "Library One", "2.0.0");
		File zip = work.resolve("lib1.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("third-party/lib1/2.0.0/third-party.xml"));
			out.write(Files.readAllBytes(work.resolve("third-party/lib1/2.0.0/third-party.xml")));
			out.putNextEntry(new ZipEntry("third-party/lib1/2.0.0/docs/notes.txt"));
			out.write("2.0.0 notes".getBytes(StandardCharsets.UTF_8));
			// This entry aims at 1.0.0 with 2.0.0's text; the final check shows that it did not
			// replace the server's file.
			out.putNextEntry(new ZipEntry("third-party/lib1/1.0.0/docs/notes.txt"));
			out.write("2.0.0 notes".getBytes(StandardCharsets.UTF_8));
		}
		AntBuild build = new AntBuild(work, "  <target name='import' depends='login'><sdcimportlibraryfromfile tplid='lib1' tplzip='${zip}'/></target>\n");

		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			// The files are read after the try block has closed the server.
			build.run(server.getURL(""), "import", Map.of("zip", zip.getPath()));
		}
		assertEquals("2.0.0 notes", Files.readString(dataDir.resolve("third-party/lib1/2.0.0/docs/notes.txt")));
		assertEquals("1.0.0 notes", Files.readString(dataDir.resolve("third-party/lib1/1.0.0/docs/notes.txt")));
	}

	/**
	 * A library version as the model stores it: third-party/<id>/<version>/third-party.xml,
	 * exposing com.example.a.
	 */
	static void writeVersion(Path dataDir, String id, String title, String version) throws Exception {
		// new Version throws IllegalArgumentException for a string that is not an OSGi version.
		ThirdPartyLibraryVersion library = new ThirdPartyLibraryVersion();
		library.setId(id);
		library.setTitle(title);
		library.setVersion(new Version(version));
		ExposedIU exposed = new ExposedIU();
		exposed.setInstallableUnitId("com.example.a");
		// The exposed unit is com.example.a, the same unit that the import target's versionfromiu
		// names.
		library.getExposed().add(exposed);
		File file = dataDir.resolve("third-party/" + id + "/" + version + "/third-party.xml").toFile();
		// mkdirs returns false when the folders already exist, and that result is ignored, so a
		// second version of the same id reuses third-party/<id>.
		file.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(library, file);
	}

	/**
	 * A zipped p2 site of two bundles at the version, com.example.a requiring com.example.b.
	 */
	static File twoJarSite(File zip, String version) throws Exception {
		String[] ids = { "com.example.a", "com.example.b" };
		StringBuilder units = new StringBuilder();
		StringBuilder artifacts = new StringBuilder();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String id : ids) {
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("Bundle-SymbolicName", id);
				manifest.getMainAttributes().putValue("Bundle-Version", version);
				ByteArrayOutputStream jar = new ByteArrayOutputStream();
				// Each jar holds only its manifest; closing the JarOutputStream completes it, so
				// jar.size() below is its full length.
				new JarOutputStream(jar, manifest).close();
				out.putNextEntry(new ZipEntry("plugins/" + id + "_" + version + ".jar"));
				out.write(jar.toByteArray());
				// Only com.example.a ends in "a"; a range written as a bare version means that
				// version or any later one.
				String requires = id.endsWith("a") ? "<requires size='1'><required namespace='osgi.bundle' name='com.example.b' range='"
						+ version + "'/></requires>" : "";
				// Each unit provides itself in both the IU and the osgi.bundle namespaces, so
				// com.example.b's bundle capability meets com.example.a's requirement.
				units.append("<unit id='").append(id).append("' version='").append(version).append("'><provides size='2'>")
						.append("<provided namespace='org.eclipse.equinox.p2.iu' name='").append(id).append("' version='").append(version).append("'/>")
						.append("<provided namespace='osgi.bundle' name='").append(id).append("' version='").append(version).append("'/>")
						.append("</provides>").append(requires).append("<artifacts size='1'><artifact classifier='osgi.bundle' id='")
						.append(id).append("' version='").append(version).append("'/></artifacts></unit>\n");
				artifacts.append("<artifact classifier='osgi.bundle' id='").append(id).append("' version='").append(version)
						.append("'><properties size='1'><property name='download.size' value='").append(jar.size()).append("'/></properties></artifact>\n");
			}
			// The size attributes, 2 units and 2 artifacts, match the two ids written in the loop.
			out.putNextEntry(new ZipEntry("content.xml"));
			out.write(("<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
					+ "<repository name='two jars' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
					+ "<units size='2'>\n" + units + "</units></repository>\n").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("artifacts.xml"));
			out.write(("<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
					+ "<repository name='two jars' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
					+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>\n"
					+ "<artifacts size='2'>\n" + artifacts + "</artifacts></repository>\n").getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	/**
	 * The content.xml inside a site's content.jar.
	 */
	static String siteContent(URL contentJar) throws Exception {
		try (ZipInputStream in = new ZipInputStream(contentJar.openStream())) {
			// Only the first entry is read; the served content.jar is expected to hold content.xml
			// first.
			in.getNextEntry();
			// Double quotes become single ones, so the callers' id='...' checks match whichever
			// quote the server writes.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace('"', '\'');
		}
	}
}
