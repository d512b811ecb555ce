/*
 * Immutable pair of a path and whether that path was added, removed or updated, with both fields
 * set once in the constructor.
 */
package com.privavik.pulse.client.metavc;

import org.eclipse.core.runtime.IPath;

public class InboundFileModification {

	public static enum ModificationType {
		ADD, REMOVE, UPDATE
	}

	private final IPath path;
	private final ModificationType type;

	public InboundFileModification(IPath path, ModificationType type) {
		this.path = path;
		this.type = type;
	}

	public IPath getPath() {
		return path;
	}

	public ModificationType getType() {
		return type;
	}

}
