/*
 * Tracks an operating system process launched by the caller. The thread's run method copies the
 * process's output to an optional writer until the stream ends, then records the exit value and
 * stop time, detaches from the shutdown hook and notifies stop listeners. stopProcess can end the
 * process from another thread. Both paths update the shared running, stoppedAt and exitValue
 * fields only while running is still true. Listeners receive an event marked expected, and if any
 * clears that flag a warning alert is published.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.api.ISpawnedProcessStopListener;
import com.privavik.pulse.server.delivery.api.event.SpawnedProcessStoppedEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.hyperic.sigar.Sigar;

public class JavaSpawnedProcess extends Thread implements SpawnedProcessHook {

	private static final String PLATFORM_OS = Platform.getOS();
	private String processName;
	private List<String> commandAndArgs;
	private Process process;
	/**
	 * stoppedAt and exitValue hold -1 until the process is seen to end; exitValue stays -1 if the
	 * exit code cannot be read.
	 */
	private long startedAt, stoppedAt;
	private boolean running;
	private int exitValue;
	private File workingDir;
	private Writer writer;
	private DefaultServerProcessManager.ProcessCleanupShutdownHandler shutdownHook;
	private List<ISpawnedProcessStopListener> stopListeners;

	public JavaSpawnedProcess(String processName,
			List<String> commandAndArgs, File workingDir,
			Writer writer, Process process) {
		this.processName = processName;
		this.commandAndArgs = commandAndArgs;
		this.process = process;
		this.startedAt = System.currentTimeMillis();
		this.stoppedAt = -1;
		this.exitValue = -1;
		this.workingDir = workingDir;
		running = true;
		this.writer = writer;
		this.stopListeners = new ArrayList<ISpawnedProcessStopListener>();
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

	/**
	 * While running, uptime is measured live; afterwards it is frozen, so a start at 1000 and a
	 * stop at 4500 give 3500.
	 */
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
		return exitValue;
	}

	public void stopProcess() {
		if (running) {
			// Outside Windows, the PID is read by reflection from the process object's pid field.
			// If that fails, pid stays -1 and a plain destroy is used.
			if (!"win32".equals(PLATFORM_OS)) {
				// first try to kill the process via its PID
				int pid = -1;
				try {
					Field f = process.getClass().getDeclaredField("pid");
					f.setAccessible(true);
					pid = (Integer) f.get(process);
				} catch (Exception e) {
				}
				if (pid != -1) {
					boolean omitDestroy = false;
					Sigar s = new Sigar();
					try {
						try {
							s.kill(pid, 3); // ask to quit
						} catch (Exception e) {
						}
						// Polls once a second for up to 10 attempts, about ten seconds. A throwing
						// getProcExe is taken to mean the PID is gone, and destroy is then
						// skipped.
						int retries = 10;
						while (retries > 0) {
							try {
								s.getProcExe(pid);
								Thread.sleep(1000);
								retries--;
							} catch (Exception e) {
								// looks like we are done, no destroy needed
								omitDestroy = true;
								break;
							}
						}
						if (!omitDestroy) {
							try {
								s.kill(pid, 9); // terminate with extreme
												// prejudice
							} catch (Exception e) {
							}
							// After the forced kill, a failing lookup again means the process is
							// gone; otherwise Process.destroy is the last resort.
							try {
								s.getProcExe(pid);
							} catch (Exception e) {
								omitDestroy = true;
							}
						}
					} finally {
						s.close();
					}
					if (!omitDestroy) {
						process.destroy();
					}
				} else {
					process.destroy();
				}
			} else {
				process.destroy();
			}
			// Waits for the real exit before recording it. An interrupt ends the wait early,
			// exitValue then throws, and the value falls back to -1.
			try {
				process.waitFor();
			} catch (InterruptedException ee) {
			}
			try {
				exitValue = process.exitValue();
			} catch (IllegalThreadStateException e) {
				exitValue = -1;
			}
			stoppedAt = System.currentTimeMillis();
			running = false;
		}
	}

	public void run() {
		// Only standard output is read, one character at a time. With a null writer the output is
		// still drained, and read errors end the copy quietly.
		Reader inIsr = new InputStreamReader(process.getInputStream());
		try {
			int readCh;
			while (-1 != (readCh = inIsr.read())) {
				if (writer != null) {
					writer.write((char) readCh);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				inIsr.close();
			} catch (Exception e) {
			}
		}
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (Exception e) {
		}
		// Skipped when stopProcess has already recorded the stop.
		if (running) {
			try {
				process.waitFor();
			} catch (InterruptedException ee) {
			}
			try {
				exitValue = process.exitValue();
			} catch (IllegalThreadStateException e) {
				exitValue = -1;
			}
			stoppedAt = System.currentTimeMillis();
			running = false;
		}
		if (shutdownHook != null) {
			shutdownHook.clearProcess(this);
		}
		// notify any listeners that we have stopped
		List<ISpawnedProcessStopListener> listeners;
		// Listeners are copied under the list lock and called outside it, so a listener may add or
		// remove listeners while being notified.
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
		// The event starts as expected with no respawn; a listener that calls setExpected(false)
		// turns this stop into a warning alert.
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
