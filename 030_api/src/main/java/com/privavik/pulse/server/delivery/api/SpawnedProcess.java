/*
 * Describes a spawned process: name, command, working directory, start time, uptime, run state,
 * exit value, a stop call and stop listeners.
 */
package com.privavik.pulse.server.delivery.api;

import java.io.File;
import java.util.List;

public interface SpawnedProcess {

	String getProcessName();
	
	List<String> getCommand();
	
	long getStartedAt();
	
	long getUptime();
	
	boolean isRunning();
	
	int getExitValue();
	
	void stopProcess();
	
	File getWorkingDirectory();
	
	void addStopListener(ISpawnedProcessStopListener listener);
	
	void removeStopListener(ISpawnedProcessStopListener listener);
	
}
