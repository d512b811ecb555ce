package com.privavik.pulse.server.delivery.api;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Installs and spawns processes for the server
 */
public interface ServerProcessManager {

	/**
	 * Installs an Eclipse-based process, e.g. SDK or IDE, as described by
	 * the request.
	 * @param request request describing the scope of the process install
	 * @param monitor a monitor for the long-running install
	 */
	void installProcess(InstallProcessRequest request, IProgressMonitor monitor) throws CoreException;

	/**
	 * Spawns a process and returns its handle.
	 */
	SpawnedProcess spawnProcess(SpawnProcessRequest spawnProcess) throws CoreException;

}
