// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.openapi.ui.popup;

/**
 * A balloon was shown or closed.
 */
public class LightweightWindowEvent {

	private final Balloon balloon;

	public LightweightWindowEvent(Balloon balloon) {
		this.balloon = balloon;
	}

	public Balloon getBalloon() {
		return balloon;
	}
}
