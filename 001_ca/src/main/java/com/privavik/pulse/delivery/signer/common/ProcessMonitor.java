package com.privavik.pulse.delivery.signer.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Starts a process and, on a separate thread, drains its merged output into memory so the process
 * never stalls on a full pipe.
 */
public class ProcessMonitor {
    public static ProcessMonitor launchAndMonitor(List<String> command, File workingDir) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(workingDir);
		// With one merged stream, a single reader thread suffices; an unread stderr pipe could
		// otherwise fill and block the process.
		pb.redirectErrorStream(true); // Merges System.out and System.err; does NOT affect System.in.
		Process process = pb.start();
		return new ProcessMonitor(process, command);
	}
	
	private final List<String> command;
	private ProcessMonitorRunnable processMonitorRunnable;

	private ProcessMonitor(Process process, List<String> command) {
		this.command = command;
		processMonitorRunnable = new ProcessMonitorRunnable(process);
		// Monitoring begins right away, before the caller waits.
		new Thread(processMonitorRunnable).start();
	}
	
	/**
	 * Waits for the monitored process to terminate or until the supplied
	 *     timeout is reached.
	 *     
	 * @param timeoutMillis The maximum number of milliseconds to wait; if <= 0
	 *     this method blocks until the process has terminated.
	 * @throws InterruptedException If the thread is interrupted.
	 */
	
	public void waitForProcessTermination(long timeoutMillis) throws InterruptedException {
		processMonitorRunnable.waitForTermination(timeoutMillis);
	}

	public void waitForProcessTermination() throws InterruptedException {
	    // -1 means no timeout.
	    processMonitorRunnable.waitForTermination(-1L);
	}

	public int getExitCode()
	{
		// Reads without waiting; before the monitor finishes this is 0.
		return processMonitorRunnable.getExitCode();
	}
	
	public String getOutput() {
	    return processMonitorRunnable.getOutput();
	}
	
	public List<String> getCommand()
	{
		return command;
	}

	public Throwable getThrowable()
	{
		return processMonitorRunnable.getThrowable();
	}
		
	/**
	 * Monitors an Process, captures output and exposes information about its status; multiple thread monitoring 
	 * and completion are supported.
	 */
	public static class ProcessMonitorRunnable implements Runnable
	{
		/** The Process being monitored */
		private final Process process;
		/** Set to true when the process has been monitored to completion or some failure occurs. */
		private boolean terminated;
		/** Non-null if some error occurs monitoring the Process. */
		private Throwable throwable;
		/** The exit code for the process; only valid if {@link #terminated} is true. */
		private int exitCode;
		/** The maximum number of attempts to obtain process exit code before assuming failure. */
		private static final int MAX_RETRIES = 5;
		/** Merged stream of the System.out/System.err stream for the process. */
		private ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		
		/**
		 * Constructs a new instance which monitors the Process.
		 * @param process The Process to monitor.
		 */
		public ProcessMonitorRunnable(Process process) {
			this.process = process;
			terminated = false;
		}

		/**
		 * Monitors the Process output/error stream until the process exits. 
		 * {@link Process#exitValue()} is then checked to verify a result has been achieved; a sleep 
		 * of 1 second between attempts is made up to {@link #MAX_RETRIES} attempts.  If the process
		 * exit code can not be determined then the exit code is set to 1 to indicate failure.
		 * 
		 * When done a notifyAll() occurs to signal the monitor thread is completed.
		 */
		@Override
		public void run() {
			try {
				InputStream in = process.getInputStream();
				try {
					int c;
					// Reads byte by byte until EOF, normally when the process exits. All output is
					// kept in memory.
					while ((c = in.read()) != -1)
						output.write(c);
				} catch (IOException e) {
					throwable = e;
				}
			} catch (Exception e1) {
				throwable = e1;
			}
		
			// If reading the output failed, end the process and wait until it finishes
			if (throwable != null) {
				process.destroy();
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					throwable = e;
				}
			}
			
			// Get the exit value from the process after it finishes
			synchronized (this) {
				// exitValue can still throw just after EOF. Attempts 0 to 4 each sleep 1 s, and
				// attempt 5 gives up: 6 calls over about 5 s, then exit code 1.
				for (int attempt = 0;; attempt++) {
					try {
						exitCode = process.exitValue();
						break;
					} catch (IllegalThreadStateException e) {
						if (attempt < MAX_RETRIES) {
							// We cope with race conditions in completion by waiting a second on the process.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						} else {
							// There seems to be a hang on the exit code; assume it is in error.
							exitCode = 1;
							break;
						}
					}
				}
				// Set and signalled under the lock, so threads waiting in waitForTermination see
				// terminated when they wake.
				terminated = true;
				notifyAll();
			}
		}
		
		/**
		 * Returns the exit code of the process.  The exit code is only valid if 
		 * {@link #isTerminated()} returns true.
		 * @return The exit code of the process being monitored.
		 */
		public int getExitCode()
		{
			return exitCode;
		}
		
		/**
		 * Returns true if the monitor is completed and the Process has terminated; the exit code is valid at this point.
		 * @return True if the {@link Process} has terminated and {@link #exitCode} is valid.
		 */
		public boolean isTerminated()
		{
		    return terminated;
		}

		/**
		 * If some error occurs monitoring the Process {@link Throwable} will be non-null.  If no error
		 * occurs during monitoring then exitCode will have the final exit code. 
		 * @return The {@link Throwable} associated with some error during monitoring.
		 */
		public Throwable getThrowable()
		{
			return throwable;
		}
		
		public String getOutput() {
		    // Decodes with the platform default charset.
		    return new String(output.toByteArray());
		}
		
		/**
		 * Waits for completion of the monitor until the specified number
		 *     of milliseconds have passed.  If timeoutMillis is <= 0 then this method will 
		 *     block until the monitored process has completed.
		 *     
		 * @param timeoutMillis The maximum number of milliseconds to wait on completion of the monitor.
		 * @throws InterruptedException If the thread is interrupted.
		 */
		public void waitForTermination(long timeoutMillis) throws InterruptedException
		{
			long timeoutTime;
			if (timeoutMillis > 0L) {
			    timeoutTime = System.currentTimeMillis() + timeoutMillis;
			} else {
			    // A timeout of 0 or below waits with no effective limit.
			    timeoutTime = Long.MAX_VALUE;
			}
			while (!isTerminated() && System.currentTimeMillis()<timeoutTime) {
				synchronized (this) {
					while (!isTerminated() && System.currentTimeMillis()<timeoutTime) {
						// The 500 ms wake-up re-checks the deadline twice a second even if no
						// notify arrives.
						wait(500);
					}
				}
			}
		}
	}
}
