/*
 * Starts a real sixty-second sleep process, wraps it in JavaSpawnedProcess, and checks that
 * stopProcess ends it within a time limit.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavaSpawnedProcessTest {

	/**
	 * A running process is stopped even where its PID can not be read.
	 */
	@Test
	void stopEndsARunningProcess() throws Exception {
		List<String> command = List.of("sleep", "60");
		Process process = new ProcessBuilder(command).start();
		try {
			// The wrapper receives the already started process, so stopProcess acts on that
			// process.
			JavaSpawnedProcess spawned = new JavaSpawnedProcess("sleep", command, new File("."), null, process);
			// The stop runs in another thread and is aborted after 20 seconds, so a hanging stop
			// fails the test instead of blocking it.
			assertTimeoutPreemptively(Duration.ofSeconds(20), spawned::stopProcess);
			assertFalse(spawned.isRunning());
		} finally {
			// Kills the process in any case, so the sleep never outlives a failed test.
			process.destroyForcibly();
		}
	}
}
