package com.privavik.pulse.server.delivery.ws.common;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

import org.osgi.framework.Version;

/**
 * Helpers for the version directories of the meta-VC area: each commit of a versioned root is a
 * child directory named by its version ("1.0", "1.1", ...).
 */
public class DirectoryStructureServices {

	/**
	 * A directory whose name is a version.
	 */
	public static boolean isVersionDirectory(File directory) {
		return directory.isDirectory() && toVersion(directory) != null;
	}

	/**
	 * The child version directory with the highest version, or null when there is none.
	 */
	public static File getLastestChildDirectory(File directory) {
		File[] children = directory.listFiles(new CVSNonMetaVCFileFilter());
		File latest = null;
		if (children != null) {
			for (File child : children) {
				if (isVersionDirectory(child) && (latest == null || toVersion(child).compareTo(toVersion(latest)) > 0)) {
					latest = child;
				}
			}
		}
		return latest;
	}

	/**
	 * Keeps only the newest version directory of the set; entries that are not version
	 * directories stay.
	 */
	public static void removeOldVersionDirectories(SortedSet<File> directories) {
		File latest = null;
		for (File directory : directories) {
			if (isVersionDirectory(directory) && (latest == null || toVersion(directory).compareTo(toVersion(latest)) > 0)) {
				latest = directory;
			}
		}
		for (Iterator<File> it = directories.iterator(); it.hasNext();) {
			File directory = it.next();
			if (directory != latest && isVersionDirectory(directory)) {
				it.remove();
			}
		}
	}

	/**
	 * Adds every directory below the given one, depth first, skipping CVS folders; the directory
	 * itself only when includeSelf is set.
	 */
	public static void getOrderedChildDirectories(Collection<File> result, File directory, boolean includeSelf) {
		if (includeSelf) {
			result.add(directory);
		}
		File[] children = directory.listFiles(new CVSFilesFilter());
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					getOrderedChildDirectories(result, child, true);
				}
			}
		}
	}

	private static Version toVersion(File directory) {
		try {
			return new Version(directory.getName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
