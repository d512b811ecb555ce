/*
 * Picks, from one directory, the file whose name carries the highest OSGi version after a fixed
 * prefix. Names are filtered by prefix, the text between the prefix and the last dot is parsed as
 * a Version, and the largest one wins.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.plugin;

import java.io.File;
import java.io.FilenameFilter;

import org.osgi.framework.Version;

/**
 * Uses a prefix and selects the most recent file based upon the version number
 */
public class VersionedFileSelector {

	private String prefix;
	private File directory;

	public VersionedFileSelector(File directory, String prefix) {
		this.directory = directory;
		this.prefix = prefix;
	}

	/**
	 * Returns null when prefix or directory is null, when listing fails, or when nothing beats
	 * emptyVersion (0.0.0). The strict comparison lets the first listed file win a tie.
	 */
	public File getMostRecentFile() {
		if (prefix == null)
			return null;
		if (directory == null)
			return null;
		File[] sdcFiles = directory.listFiles(new PrefixFilter(prefix));
		if (sdcFiles == null)
			return null;
		Version mostRecentVersion = Version.emptyVersion;
		File mostRecentFile = null;
		for (File eachFile : sdcFiles) {
			Version eachVersion = getVersionFrom(eachFile.getName());
			if (eachVersion == null)
				continue;
			if (eachVersion.compareTo(mostRecentVersion) > 0) {
				mostRecentVersion = eachVersion;
				mostRecentFile = eachFile;
			}
		}
		return mostRecentFile;
	}

	private Version getVersionFrom(String fileName) {
		// A name no longer than the prefix cannot hold a version.
		if (fileName.length() <= prefix.length())
			return null;
		int extensionStart = fileName.lastIndexOf('.');
		// The last dot must lie past the prefix end, so with prefix "sdc.runtime." (length 12),
		// "sdc.runtime.jar" has its dot at 11 and is rejected, while "sdc.runtime.1.2.jar" yields
		// "1.2".
		if (extensionStart <= prefix.length())
			return null;
		try {
			return Version.parseVersion(fileName.substring(prefix.length(),
					extensionStart));
		} catch (IllegalArgumentException e) {
		}
		return null;
	}

	private static class PrefixFilter implements FilenameFilter {

		private String prefix;

		public PrefixFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File file, String name) {
			// A null prefix accepts every name, though getMostRecentFile returns before building a
			// filter in that case.
			if (prefix == null)
				return true;
			if (name == null || !name.startsWith(prefix))
				return false;
			return true;
		}
	}
}
