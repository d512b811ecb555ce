// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.wm;

import com.intellij.ui.BalloonLayout;

/**
 * A main window of the IDE.
 */
public interface IdeFrame {

	BalloonLayout getBalloonLayout();
}
