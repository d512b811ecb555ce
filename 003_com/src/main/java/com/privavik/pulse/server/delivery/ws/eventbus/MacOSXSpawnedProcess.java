/*
 * Watches an already running process known only by its PID, polling from a daemon thread once a
 * second until the PID no longer resolves. It then detaches from the shutdown hook and notifies
 * stop listeners, and if a listener marks the stop unexpected it publishes a warning alert. No
 * Process object or output stream is held, so getExitValue always reports 0. stopProcess ends the
 * process through signals by PID and shares the running and stoppedAt fields with the polling
 * loop.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.api.ISpawnedProcessStopListener;
import com.privavik.pulse.server.delivery.api.event.SpawnedProcessStoppedEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.hyperic.sigar.Sigar;

public class MacOSXSpawnedProcess extends Thread implements SpawnedProcessHook {

	private String processName;
	private List<String> commandAndArgs;
	private long startedAt, stoppedAt;
	private boolean running;
	private Integer pid; // the PID of the watched process
	private File workingDir;
	private DefaultServerProcessManager.ProcessCleanupShutdownHandler shutdownHook;
	private List<ISpawnedProcessStopListener> stopListeners;

	MacOSXSpawnedProcess(String processName, List<String> commandAndArgs,
			File workingDir, int pid) throws IOException {
		this.processName = processName;
		this.commandAndArgs = commandAndArgs;
		this.pid = pid;
		this.startedAt = System.currentTimeMillis();
		this.stoppedAt = -1;
		running = true;
		this.workingDir = workingDir;
		this.stopListeners = new ArrayList<ISpawnedProcessStopListener>();
		// As a daemon thread, this watcher does not keep the JVM alive.
		setDaemon(true);
	}

	public String getProcessName() {
		return processName;
	}

	public List<String> getCommand() {
		return commandAndArgs;
	}

	public long getStartedAt() {
		return startedAt;
	}

	public long getUptime() {
		if (running) {
			return System.currentTimeMillis() - startedAt;
		} else {
			return stoppedAt - startedAt;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public int getExitValue() {
		return 0;
	}

	/**
	 * Sends the quit signal, then sleeps and checks once a second for up to ten checks, returning
	 * at once when a lookup fails. The kill signal is sent only if all ten checks still find the
	 * PID. The finally block runs on both exits, so running and stoppedAt are always set, which
	 * also ends the loop in run.
	 */
	public void stopProcess() {
		if (running) {
			// kill the process via its PID
			Sigar s = new Sigar();
			try {
				try {
					s.kill(pid.intValue(), 3); // ask to quit
				} catch (Exception e) {
				}
				int retries = 10;
				while (retries > 0) {
					try {
						Thread.sleep(1000);
						s.getProcExe(pid.intValue());
						retries--;
					} catch (Exception e) {
						// looks like we are done, get out
						return;
					}
				}
				try {
					s.kill(pid.intValue(), 9); // just terminate with
													// extreme prejudice
				} catch (Exception e) {
				}
			} finally {
				s.close();
				stoppedAt = System.currentTimeMillis();
				running = false;
			}
		}
	}

	public void run() {

		// hold thread running..
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			// running is checked again after the sleep, so a stop that lands during the sleep
			// skips the lookup.
			if (running) {
    			Sigar s = new Sigar();
    			try {
    				// A new Sigar instance is opened and closed on every poll, so no native handle
    				// is held between checks.
    				s.getProcExe(pid.intValue());
    				// if success,  all is fine.
    			} catch (Exception e) {
    				// we are done, process crashed or quit cleanly
    				stoppedAt = System.currentTimeMillis();
    				running = false;
    			} finally {
    				s.close();
    			}
			}
		}

		if (shutdownHook != null) {
			shutdownHook.clearProcess(this);
		}
		// notify any listeners that we have stopped
		List<ISpawnedProcessStopListener> listeners;
		synchronized (stopListeners) {
			listeners = new ArrayList<ISpawnedProcessStopListener>(stopListeners);
		}
		SpawnedProcessStoppedEvent e = new SpawnedProcessStoppedEvent();
		e.setExpected(true);
		e.setProcess(this);
		e.setRespawn(false);
		for (ISpawnedProcessStopListener l : listeners) {
			l.processStopped(e);
		}
		// As with the other spawned-process type, the alert is raised only when a listener cleared
		// the expected flag, never by the watcher itself.
		if (!e.isExpected()) {
			// fire and forget an alert
			Alert alert = new Alert();
			alert.setId(Alert.assignNextID());
			alert.setProgress(-1);
			alert.setStartedAt(System.currentTimeMillis());
			alert.setStoppedAt(System.currentTimeMillis());
			alert.setStatus(new Status(Status.WARNING, Activator.PLUGIN_ID,
					getProcessName() + " aborted unexpectedly"));
			AlertEvent alertEvent = new AlertEvent();
			alertEvent.setAlert(alert);
			EventsService.getInstance().publish(alertEvent);
		}

	}

	@Override
	public void setShutdownHook(DefaultServerProcessManager.ProcessCleanupShutdownHandler handler) {
		shutdownHook = handler;
	}

	@Override
	public File getWorkingDirectory() {
		return workingDir;
	}

	@Override
	public void addStopListener(ISpawnedProcessStopListener listener) {
		synchronized (stopListeners) {
			stopListeners.add(listener);
		}
	}

	public void removeStopListener(ISpawnedProcessStopListener listener) {
		synchronized (stopListeners) {
			stopListeners.remove(listener);
		}
	}

}
