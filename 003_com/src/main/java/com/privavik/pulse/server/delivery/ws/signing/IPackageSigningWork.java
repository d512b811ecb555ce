/*
 * Signing work that also names its package and that package's OSGi version.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import org.osgi.framework.Version;

public interface IPackageSigningWork extends ISigningWork{

	public String getPackageId();
	
	public Version getVersion();
}
