// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;

/**
 * A small message window over the IDE frame.
 */
public interface Balloon extends Disposable {

	boolean isDisposed();

	void addListener(JBPopupListener listener);

	void hide();
}
