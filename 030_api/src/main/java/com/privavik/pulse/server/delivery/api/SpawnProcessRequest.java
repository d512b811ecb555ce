package com.privavik.pulse.server.delivery.api;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Describes a request to spawn a local process
 */
public class SpawnProcessRequest {

	private String processName;
	private File workingDirectory;
	private File command;
	/**
	 * Null until arguments are set, so getArguments may return null. The getter returns the
	 * internal list itself.
	 */
	private List<String> args = null;
	private boolean monitorAndRestart = false;
	private Writer outputTo = null;
	/**
	 * 15000 ms, i.e. 15 seconds. No range check, so zero or negative values are stored as given.
	 */
	private long monitoringRespawnDelay = 15000;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String name) {
		this.processName = name;
	}

	/**
	 * @return location where the process should be spawned
	 */
	public File getWorkingDirectory() {
		return workingDirectory;
	}

	/**
	 * @param workingDirectory directory in which the process should be run
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * @return full path to the executable
	 */
	public File getCommand() {
		return command;
	}

	/**
	 * @param command
	 *            full path to the executable
	 */
	public void setCommand(File command) {
		this.command = command;
	}

	/**
	 * @return parameters for the executable
	 */
	public List<String> getArguments() {
		return args;
	}

	/**
	 * Copies the list, so later changes by the caller don't show. A null list throws
	 * NullPointerException.
	 */
	public void setArguments(List<String> args) {
		this.args = new ArrayList<String>(args);
	}

	/**
	 * Wrapped in an ArrayList because Arrays.asList is fixed-size and addArgument must be able to
	 * append.
	 */
	public void setArguments(String... args) {
		this.args = new ArrayList<String>(Arrays.asList(args));
	}

	/**
	 * Creates the list on first use, so arguments can be added without calling setArguments.
	 */
	public void addArgument(String arg) {
		if (this.args == null)
			this.args = new ArrayList<String>();
		this.args.add(arg);
	}

	/**
	 * @return flag indicating if the spawned executable should be monitored and
	 *         restarted if it exits prematurely.
	 */
	public boolean isMonitorAndRestart() {
		return monitorAndRestart;
	}

	/**
	 * @param monitorAndRestart
	 *            flag indicating if the spawned executable should be monitored
	 *            and restarted if it exits prematurely.
	 */
	public void setMonitorAndRestart(boolean monitorAndRestart) {
		this.monitorAndRestart = monitorAndRestart;
	}

	/**
	 * Sets number of milliseconds to wait before trying to respawn the process
	 * if it exits.
	 */
	public void setMonitoringRespawnDelay(long monitoringRespawnDelay) {
		this.monitoringRespawnDelay = monitoringRespawnDelay;
	}

	public long getMonitoringRespawnDelay() {
		return monitoringRespawnDelay;
	}

	/**
	 * @return Writer where the output of the process should be directed
	 */
	public Writer getOutputTo() {
		return outputTo;
	}

	public void setOutputTo(Writer w) {
		this.outputTo = w;
	}

	/**
	 * Checks for all the criteria being met so that the request can be used as
	 * an input to a process spawn.
	 * 
	 * @return OK status when request is valid, MultiStatus describing what is
	 *         not complete otherwise.
	 */
	public IStatus validate() {
		// Working directory, arguments and output writer are not checked. A directory named as the
		// command also passes the exists() test.
		List<IStatus> st = new ArrayList<IStatus>();
		addErrorIf(processName == null || processName.trim().length() == 0,
				st, "Process Name must be set");
		addErrorIf(command == null, st, "Command must be provided");
		// Guarded on non-null, so a missing command yields only the single "must be provided"
		// error.
		addErrorIf(command != null && !command.exists(), st,
				"Command could not be found [" + command + "]");
		if (st.isEmpty())
			return Status.OK_STATUS;
		return new MultiStatus("com.privavik.pulse.server.delivery.api", 100,
				st.toArray(new IStatus[st.size()]),
				"SpawnProcessRequest is not complete", null);
	}

	private void addErrorIf(boolean cond, List<IStatus> st, String msg) {
		if (cond)
			st.add(new Status(IStatus.ERROR,
					"com.privavik.pulse.server.delivery.api", msg));
	}
}
