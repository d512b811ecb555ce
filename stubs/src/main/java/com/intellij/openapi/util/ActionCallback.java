// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs what waits for it once it is done (at once when it already is).
 */
public class ActionCallback {

	private boolean done;
	private final List<Runnable> waiting = new ArrayList<Runnable>();

	public void doWhenDone(Runnable runnable) {
		synchronized (this) {
			if (!done) {
				waiting.add(runnable);
				return;
			}
		}
		runnable.run();
	}

	public void setDone() {
		List<Runnable> toRun;
		synchronized (this) {
			done = true;
			toRun = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable runnable : toRun) {
			runnable.run();
		}
	}
}
