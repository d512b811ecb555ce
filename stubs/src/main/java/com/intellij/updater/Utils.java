// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class Utils {

	/**
	 * The files under dir, by their "/"-separated paths relative to it.
	 */
	public static Set<String> collectRelativePaths(File dir) throws IOException {
		Set<String> result = new TreeSet<String>();
		if (!dir.isDirectory()) {
			return result;
		}
		Path root = dir.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(Files::isRegularFile).forEach(file -> result.add(root.relativize(file).toString().replace(File.separatorChar, '/')));
		}
		return result;
	}
}
