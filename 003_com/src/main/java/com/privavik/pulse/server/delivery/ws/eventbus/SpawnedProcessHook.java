/*
 * Marks a spawned process that can be given the process manager's cleanup shutdown handler.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.server.delivery.api.SpawnedProcess;

public interface SpawnedProcessHook extends SpawnedProcess {

	void setShutdownHook(DefaultServerProcessManager.ProcessCleanupShutdownHandler shutdownHook);
}
