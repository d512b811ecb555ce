/*
 * Subclass of the Equinox CopyOnWriteIdentityMap that adds no behavior, only an empty constructor
 * and one taking another instance.
 */
package com.privavik.pulse.compatibility;

public class CopyOnWriteIdentityMap extends org.eclipse.osgi.framework.eventmgr.CopyOnWriteIdentityMap {

	public CopyOnWriteIdentityMap() {
		super();
	}

	public CopyOnWriteIdentityMap(CopyOnWriteIdentityMap other) {
		super(other);
	}
}
