/*
 * A server event whose process is set after construction; getProcess returns null until setProcess
 * runs.
 */
package com.privavik.pulse.server.delivery.api.event;

import com.privavik.pulse.server.delivery.api.SpawnedProcess;

public class SpawnedProcessEvent extends ServerEvent { 

	private SpawnedProcess process;

	public void setProcess(SpawnedProcess process) {
		this.process = process;
	}
	
	public SpawnedProcess getProcess() {
		return process;
	}
	
}
