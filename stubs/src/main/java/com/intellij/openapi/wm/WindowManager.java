// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.wm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IDE's main windows, as the host opens and closes them.
 */
public class WindowManager {

	private static final WindowManager instance = new WindowManager();

	private final List<IdeFrame> frames = new CopyOnWriteArrayList<IdeFrame>();

	public static WindowManager getInstance() {
		return instance;
	}

	public IdeFrame[] getAllProjectFrames() {
		return frames.toArray(new IdeFrame[0]);
	}

	public void frameOpened(IdeFrame frame) {
		frames.add(frame);
	}

	public void frameClosed(IdeFrame frame) {
		frames.remove(frame);
	}
}
