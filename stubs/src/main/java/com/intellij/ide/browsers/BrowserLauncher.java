// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.ide.browsers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens pages in the user's browser; the stand-in prints each page and records it instead.
 */
public class BrowserLauncher {

	private static final BrowserLauncher instance = new BrowserLauncher();

	private final List<URI> browsed = new ArrayList<URI>();

	public static BrowserLauncher getInstance() {
		return instance;
	}

	public synchronized void browse(URI uri) {
		browsed.add(uri);
		System.out.println("[browser] " + uri);
	}

	/**
	 * The pages opened so far, oldest first.
	 */
	public synchronized List<URI> getBrowsed() {
		return new ArrayList<URI>(browsed);
	}
}
