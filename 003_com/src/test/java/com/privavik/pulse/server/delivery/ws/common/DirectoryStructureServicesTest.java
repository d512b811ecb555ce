/*
 * Checks how DirectoryStructureServices picks the newest version directory in a folder and how it
 * prunes older ones from a listing. A temporary folder receives version-named and other
 * directories plus a plain file. The same folder is listed through CVSFilesFilter, and that
 * listing is pruned by removeOldVersionDirectories.
 */
package com.privavik.pulse.server.delivery.ws.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryStructureServicesTest {

	/**
	 * Versions compare as versions, not as names ("1.10" is newer than "1.9"); CVS folders, files
	 * and non-version names are no version directories.
	 */
	@Test
	void latestVersionDirectoryWinsByVersionOrder(@TempDir Path root) throws Exception {
		// An empty folder has no version directory and yields null.
		assertNull(DirectoryStructureServices.getLastestChildDirectory(root.toFile()));
		for (String name : new String[] { "1.9", "1.10", "1.2", "CVS", "latest" }) {
			Files.createDirectory(root.resolve(name));
		}
		// "2.0" would be the newest version, but it is a plain file, so it must not win.
		Files.writeString(root.resolve("2.0"), "a file, not a version directory");

		assertEquals("1.10", DirectoryStructureServices.getLastestChildDirectory(root.toFile()).getName());

		// A TreeSet of File keeps the listing ordered by path.
		SortedSet<File> listed = new TreeSet<File>();
		for (File file : root.toFile().listFiles(new CVSFilesFilter())) {
			listed.add(file);
		}
		// The listing is pruned in place; 1.9 and 1.2 must go while 1.10 stays.
		DirectoryStructureServices.removeOldVersionDirectories(listed);
		TreeSet<String> names = new TreeSet<String>();
		listed.forEach(file -> names.add(file.getName()));
		// The file 2.0 and the directory latest remain as non-version entries, and CVS does not
		// appear; the sorted name set makes the printed order fixed.
		assertEquals("[1.10, 2.0, latest]", names.toString());
	}
}
