/*
 * Callback notified with an event when a spawned process stops.
 */
package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.server.delivery.api.event.SpawnedProcessStoppedEvent;

public interface ISpawnedProcessStopListener {
	void processStopped(SpawnedProcessStoppedEvent event);
}
