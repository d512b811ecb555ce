/*
 * Records the outcome of installing one built package and watches the installer process that goes
 * with it. Callers add statuses, and success means none of them has ERROR severity. setProcess
 * starts a ProcessMonitorRunnable thread. That thread reads the process's standard output to its
 * end. If a cleanup directory is set, it then waits for the process to exit and deletes the
 * directory. Finally it sets its finished flag and calls notifyAll on the enclosing
 * PackageInstall, so callers can poll hasFinished or wait on this object.
 */
package com.privavik.pulse.common.delivery.installer.install;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Install result for a package.
 * 
 */
public class PackageInstall extends PackageActivityResult {

	private final PackageBuild build;
	private Process process;
	private List<IStatus> statuses = new ArrayList<IStatus>();
	protected File deleteOnProcessExit;
	private ProcessMonitorRunnable processMonitor;

	public PackageInstall(PackageBuild build) {
		super(build.getDeliveryPackage(), build.getBuildContext());
		this.build = build;
	}

	/**
	 * Any status of ERROR severity fails the install, and an empty list counts as success.
	 */
	@Override
	public boolean isSuccess() {
		for (IStatus status : statuses) {
			if (status.matches(IStatus.ERROR))
				return false;
		}

		return true;
	}

	public PackageBuild getBuild() {
		return build;
	}

	public void setProcess(Process process) {
		this.process = process;

		// Each call starts a new monitor thread and replaces the monitor that hasFinished
		// consults.
		this.processMonitor = new ProcessMonitorRunnable(process);
		new Thread(processMonitor).start();
	}

	public void addStatus(Status status) {
		this.statuses.add(status);
	}

	@Override
	public IStatus getStatus() {
		// With no statuses, the shared OK status is returned rather than an empty multi-status.
		if (statuses.isEmpty()) {
			return Status.OK_STATUS;
		}

		// MultiStatus takes the highest severity among its children, so the OK passed here holds
		// only when every child is OK.
		return new MultiStatus("com.privavik.pulse.common.delivery.installer",
				IStatus.OK, statuses.toArray(new IStatus[statuses
						.size()]), "Unable to launch Installer", null);
	}

	public Process getProcess() {
		return process;
	}

	public boolean hasFinished() {
		// Before setProcess is called there is no monitor, so the install counts as unfinished.
		if (processMonitor == null) {
			return false;
		}
		else {
			return this.processMonitor.hasFinished();
		}
	}
	
	public void setCleanupOnProcessExit(File dir) {
		this.deleteOnProcessExit = dir;
	}
	
	public class ProcessMonitorRunnable implements Runnable {

		private final Process process;
		private boolean finished = false;

		public ProcessMonitorRunnable(Process process) {
			this.process = process;
		}

		@Override
		public void run() {

			// read stdout
			InputStream is = null;

			try {
				is = process.getInputStream();
				// Reads and discards bytes until end of stream, so the child process does not
				// stall on a full output pipe.
				while (is != null && -1 != is.read()) {
					// do nothing;
				}
			} catch (IOException e1) {
				// ignore
			}
			
			// deleteOnProcessExit is read only after output ends, so setCleanupOnProcessExit must
			// be called before then for cleanup to happen.
			if (deleteOnProcessExit != null) {
				try {
					// Waiting for exit keeps the directory from being deleted while the process
					// may still use it; an interrupted wait still goes on to delete.
					this.process.waitFor();
				} catch (Exception ignored) {
					// ignored
				}
				
				PlatformServices.getInstance().deleteAll(deleteOnProcessExit, new NullProgressMonitor());
			}
			
			this.finished = true;
			
			// Waiters must synchronize on the enclosing PackageInstall, not on this runnable, to
			// be woken.
			synchronized (PackageInstall.this) {
				PackageInstall.this.notifyAll();
			}
		}
		
		public boolean hasFinished() {
			return this.finished;
		}

	}

}
