/*
 * Checks that stopping a RespawningProcess while it waits to respawn leaves it unscheduled. The
 * wrapped process exits immediately, which leaves the respawning job sleeping until its delay
 * ends.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.server.delivery.api.SpawnProcessRequest;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

class RespawningProcessTest {

	/**
	 * A stop after the process ended on its own, while its respawn waits, keeps it stopped.
	 */
	@Test
	void stopDuringTheRespawnDelayCancelsTheRespawn() throws Exception {
		List<String> command = List.of("true");
		// The command exits at once, so the process has ended before any stop.
		JavaSpawnedProcess ended = new JavaSpawnedProcess("true", command, new File("."), null, new ProcessBuilder(command).start());
		RespawningProcess process = new RespawningProcess(new SpawnProcessRequest(), ended);
		// Starts the wrapper and waits up to 20 seconds for it to finish with the process.
		ended.start();
		ended.join(20000);
		// SLEEPING means the respawn is scheduled and waiting for its delay.
		assertEquals(Job.SLEEPING, process.getState());
		process.stopProcess();
		// NONE means the job is no longer scheduled, so no respawn will run.
		assertEquals(Job.NONE, process.getState());
	}
}
