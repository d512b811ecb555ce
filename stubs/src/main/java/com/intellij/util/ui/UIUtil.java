// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public class UIUtil {

	/**
	 * Runs on the event dispatch thread: at once when called there, else later.
	 */
	public static void invokeLaterIfNeeded(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
