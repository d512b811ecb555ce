// Stand-in for the IDE updater library (com.intellij.updater), which no registry serves; written
// from its callers in this code base (032_ws): a patch is a list of file actions between two
// folders, written with the new files into a zip and applied to an installation.
package com.intellij.updater;

import java.util.logging.Logger;

public class Runner {

	private static Logger logger;

	/**
	 * The updater's log, set up once.
	 */
	public static synchronized void initLogger() {
		if (logger == null) {
			logger = Logger.getLogger("com.intellij.updater");
		}
	}
}
