// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.ide;

import com.intellij.openapi.util.ActionCallback;

/**
 * Whether the IDE's frames are active; the stand-in's application is active from its start.
 */
public class FrameStateManager {

	private static final FrameStateManager instance = new FrameStateManager();

	private final ActionCallback applicationActive = new ActionCallback();

	private FrameStateManager() {
		applicationActive.setDone();
	}

	public static FrameStateManager getInstance() {
		return instance;
	}

	/**
	 * Done while the application is active.
	 */
	public ActionCallback getApplicationActive() {
		return applicationActive;
	}
}
