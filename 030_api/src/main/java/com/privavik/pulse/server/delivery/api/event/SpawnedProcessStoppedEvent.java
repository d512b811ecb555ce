/*
 * Adds two flags, expected and respawn, to a spawned process event; each flag stays false unless
 * its setter is called.
 */
package com.privavik.pulse.server.delivery.api.event;

public class SpawnedProcessStoppedEvent extends SpawnedProcessEvent {

	private boolean expected = false;
	private boolean respawn = false;

	public void setExpected(boolean expected) {
		this.expected = expected;
	}
	
	public boolean isExpected() {
		return expected;
	}
	
	public void setRespawn(boolean respawn) {
		this.respawn = respawn;
	}
	
	public boolean isRespawn() {
		return respawn;
	}

}
