// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {

	void beforeShown(LightweightWindowEvent event);

	void onClosed(LightweightWindowEvent event);
}
