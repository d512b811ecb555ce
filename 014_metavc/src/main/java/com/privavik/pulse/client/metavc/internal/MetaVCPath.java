package com.privavik.pulse.client.metavc.internal;

import java.io.File;

import org.eclipse.core.runtime.Path;

/**
 * A {@link org.eclipse.core.runtime.IPath} (held, since Path is final) that adds
 * compare capabilities. Paths to missing files sort first.
 */
public class MetaVCPath implements Comparable<MetaVCPath> {
	private final Path path;

	/**
	 * Constructor 
	 * @param path the path
	 */
	public MetaVCPath(String path) {
		this.path = new Path(path);
	}

	public File toFile() {
		return path.toFile();
	}

	// make it sortable
	public int compareTo(MetaVCPath anotherPath) {
		if(this == anotherPath) {
			return 0;
		}
		// Existence is checked on disk at each comparison, so the order can change as files appear
		// or vanish.
		File myFile = toFile();
		File otherFile = anotherPath.toFile();
		if(!myFile.exists()) {
			return otherFile.exists() ? -1 : myFile.compareTo(otherFile);
		}
		if(!otherFile.exists()) {
			return 1;
		}
		// Both exist: File's own path order decides.
		return myFile.compareTo(otherFile);
	}
}
