/*
 * Checks that two import tasks fail against a started server. The server's token store is written
 * first, then a valid archived site (from LibraryTasksIT.twoJarSite) and a foreign zip holding one
 * text entry are made. AntBuild writes one target per task, and each target is run by name, with
 * the task's BuildException caught and read. Once the server is closed, the data directory is
 * checked for anything an import left.
 */
package com.privavik.delivery.anttasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Imports the server refuses: a library version for a library it does not have, and a zip that
 * no package export made.
 */
class ImportMistakesIT {

	@Test
	void unknownLibraryAndForeignZipAreRefused(@TempDir Path dataDir, @TempDir Path work) throws Exception {
		// The token store is written before the server starts, so the login target that both
		// targets depend on can sign in.
		AntBuild.allowToken(dataDir);
		// A well-formed site is passed, so the library target can fail only on the library name
		// that matches nothing.
		File site = LibraryTasksIT.twoJarSite(work.resolve("site.zip").toFile(), "1.0.0");
		File foreign = work.resolve("foreign.zip").toFile();
		// Closing the stream in try-with-resources writes the zip's central directory before the
		// server reads the file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(foreign))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("not a package export".getBytes("UTF-8"));
		}
		AntBuild build = new AntBuild(work, ""
				+ "  <target name='library' depends='login'><sdcimportlibrary guidorname='no-such-library' version='1.0.0' archivefile='${site}'/></target>\n"
				+ "  <target name='packages' depends='login'><sdcpackagesimport exportedzip='${zip}'/></target>\n");
		// Both targets share one map, and each task reads only the property it names, ${site} or
		// ${zip}.
		Map<String, String> properties = Map.of("site", site.getPath(), "zip", foreign.getPath());

		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, work.resolve("server.log"))) {
			// run lets the failing task's BuildException through, so its message is the refusal
			// text the task reports.
			BuildException library = assertThrows(BuildException.class, () -> build.run(server.getURL(""), "library", properties));
			assertEquals("Third-party library matching [no-such-library] could not be found", library.getMessage());

			BuildException packages = assertThrows(BuildException.class, () -> build.run(server.getURL(""), "packages", properties));
			assertEquals("Low-level failure occurred removing library task", packages.getMessage());
			StringWriter trace = new StringWriter();
			// The top message says nothing about the zip itself, so the printed trace, causes
			// included, is searched for the file the validation looked for.
			packages.printStackTrace(new PrintWriter(trace));
			// the server's validation finds no export's server-version.txt in it
			assertTrue(trace.toString().contains("server-version.txt (No such file or directory)"), trace.toString());
		}
		// File.list returns null when the folder does not exist, so this passes only if no import
		// created metavc at all.
		assertTrue(new File(dataDir.toFile(), "metavc").list() == null, "nothing imported");
	}
}
