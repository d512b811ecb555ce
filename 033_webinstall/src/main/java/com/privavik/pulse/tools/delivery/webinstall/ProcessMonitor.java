package com.privavik.pulse.tools.delivery.webinstall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedActionException;
import java.util.List;

/**
 * Starts a process and monitors it until termination on a separate thread.
 * The process should be started via the static
 * {@link #launchAndMonitor(List, File, DeliveryWebFlowBrowser)} method.
 * 
 */
public class ProcessMonitor {
	private ProcessMonitorRunnable processMonitorRunnable;
	private final List command;

	public static ProcessMonitor launchAndMonitor(List command,
			File workingDirectory, DeliveryWebFlowBrowser browser)
			throws PrivilegedActionException {
		browser.info("Launching `" + command + "` in working directory "
				+ workingDirectory);
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.directory(workingDirectory);
		// Merging stderr into stdout lets the single drain loop in ProcessMonitorRunnable empty
		// both streams.
		processBuilder.redirectErrorStream(true);
		// Throws RuntimeException if the process cannot be started. In that case no monitor thread
		// is created.
		Process process = PrivilegedServices.processBuilderStart(processBuilder);
		return new ProcessMonitor(process, command);
	}

	private ProcessMonitor(Process process, List command) {
		this.command = command;
		processMonitorRunnable = new ProcessMonitorRunnable(process);
		Thread processMonitorThread = new Thread(processMonitorRunnable);
		// Monitoring starts immediately, on its own thread, before the monitor is returned.
		processMonitorThread.start();
	}

	public void waitForProcessTermination(long timeout)
			throws InterruptedException {
		processMonitorRunnable.waitForTermination(timeout);
	}
	
	public void waitForProcessTermination() throws InterruptedException {
		processMonitorRunnable.waitForTermination(-1);
	}

	/**
	 * @return the command line associated with this monitor
	 */
	public List getCommand() {
		return command;
	}

	public Throwable getThrowable() {
		return processMonitorRunnable.getThrowable();
	}

	public static class ProcessMonitorRunnable implements Runnable {
		private final Process process;
		private boolean terminated;
		private Throwable throwable;

		public ProcessMonitorRunnable(Process process) {
			this.process = process;
			this.terminated = false;
		}

		public void run() {
			try {
				InputStream in = PrivilegedServices.processGetInputStream(process);
				try {
					// The output is drained until it ends. Here, termination means the output
					// stream closed. The exit code is awaited below in every case.
					while (in.read() != -1) {
						// Just reading until end of stream
					}
				} catch (IOException ex) {
					this.throwable = ex;
				}
			} catch (PrivilegedActionException e) {
				this.throwable = e;
			}

			if (throwable != null) {
				process.destroy();
			}
			try {
				PrivilegedServices.processWaitFor(process);
			} catch (PrivilegedActionException e) {
				this.throwable = e;
			}

			// The flag is set under this object's lock and notifyAll is called, so
			// waitForTermination wakes up.
			synchronized (this) {
				this.terminated = true;
				this.notifyAll();
			}
		}

		public boolean isTerminated() {
			return terminated;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		/**
		 * A negative timeout waits without limit, and so does 0 (Object.wait(0)). A positive
		 * timeout only limits each wait. The loop keeps waiting until the flag is set.
		 */
		public void waitForTermination(long timeout) throws InterruptedException {
			synchronized (this) {
				while (!terminated) {
					if (timeout < 0) {
						wait();
					} else {
						wait(timeout);
					}
				}
			}
		}
	}
}
