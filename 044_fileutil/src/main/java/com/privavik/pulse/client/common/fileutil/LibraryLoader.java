package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Loads a native library, first from the library path and then from the bundle (or its fragments)
 * that ships it. The JVM binds a native library to the class loader of the class that loads it,
 * so the caller overrides systemLoadLibrary and systemLoad with calls made from its own class.
 */
public abstract class LibraryLoader {

	private final Bundle bundle;

	public LibraryLoader(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @param libraryName the name without prefix or suffix, e.g. "jregistrykey"
	 * @throws UnsatisfiedLinkError when neither the library path nor the bundle has the library
	 */
	public void loadLibrary(String libraryName) throws UnsatisfiedLinkError {
		try {
			systemLoadLibrary(libraryName);
		} catch (UnsatisfiedLinkError e) {
			File file = findInBundle(System.mapLibraryName(libraryName));
			if (file == null)
				throw e;
			systemLoad(file.getAbsolutePath());
		}
	}

	private File findInBundle(String fileName) {
		if (bundle == null)
			return null;
		URL entry = FileLocator.find(bundle, new Path(fileName), null);
		if (entry == null)
			return null;
		try {
			// extracts the library when the bundle is a jar
			return new File(FileLocator.toFileURL(entry).getPath());
		} catch (IOException e) {
			return null;
		}
	}

	protected abstract void systemLoadLibrary(String libraryName) throws UnsatisfiedLinkError;

	protected abstract void systemLoad(String fileName) throws UnsatisfiedLinkError;
}
