// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.application;

import java.io.File;

/**
 * The IDE's folders: its home (idea.home.path, set by the host) and its configuration folder
 * (idea.config.path, as the IDE's bin/idea.properties sets it, else config in the home).
 */
public class PathManager {

	public static String getHomePath() {
		return System.getProperty("idea.home.path");
	}

	public static String getConfigPath() {
		String path = System.getProperty("idea.config.path");
		return path != null ? path : new File(getHomePath(), "config").getPath();
	}

	/**
	 * The configuration folder kept for the given selector: a folder of that name in the
	 * configuration folder.
	 */
	public static String getDefaultConfigPathFor(String selector) {
		return new File(getConfigPath(), selector).getPath();
	}
}
