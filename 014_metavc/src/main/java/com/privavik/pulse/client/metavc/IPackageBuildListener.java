package com.privavik.pulse.client.metavc;

/**
 * Called from the build monitor thread. Start may be reported repeatedly for one package.
 */
public interface IPackageBuildListener {

	/**
	 * Notification that a package has started building
	 * 
	 * @param packageId
	 */
	void packageBuildStart(String packageId);

	/**
	 * Notification that a package has stopped building
	 * 
	 * @param packageId
	 */
	void packageBuildEnd(String packageId);

}
