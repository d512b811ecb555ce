/*
 * Holds the integrity check state in the typed context's data map under string keys, and lets a
 * foreground step attach its own progress monitor to a check already running on another thread.
 * markRunning stores a JoinableProgressMonitor that the background check reports to. join fetches
 * that monitor and blocks until it is done or a result is set. setResult ends the check and wakes
 * the waiting thread.
 */
package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * implementation for the integrity check context
 */
public class IntegrityCheckContextImpl extends TypedContext implements IIntegrityCheckContext {

	private static final String JOINABLE="joinable"; //$NON-NLS-1$
	private static final String RESULT="result"; //$NON-NLS-1$
	private static final String HASRUN="hasrun"; //$NON-NLS-1$
	private static final String BLOCKINGINSTALL="blocking";  //$NON-NLS-1$

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * Records the task name and the work still left, so that a monitor attached later can be
	 * started where the check stands, then forwards calls to it; locks are taken mutex first, then
	 * this.
	 */
	private final class JoinableProgressMonitor implements IProgressMonitor {
		
		private IProgressMonitor delegate = null;
		private String name=null;
		private double totalWork=-1;
		private boolean done;
		private Object mutex=new Object();
		
		public void join(IProgressMonitor delegate) {
			synchronized(mutex) {
				this.delegate = delegate;
				synchronized (this) {
					// Replays the remaining work rather than the original total: after beginTask
					// with 100000 and worked with 40000, the joiner gets beginTask with 60000.
					if (name != null || totalWork>0)
						this.delegate.beginTask(name, (int)totalWork);
				}
				if (done) {
					this.delegate.done();
				} else {
					try {
						// wait releases mutex, so done can run on the checking thread and notify;
						// the 100 ms timeout also rechecks cancellation and the stored result.
						while (!done && !delegate.isCanceled() && !hasFinished())
							mutex.wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		public void beginTask(String name, int work) {
			synchronized(mutex) {
				synchronized (this) {
					this.name = name;
					this.totalWork = work;
				}
				if (delegate != null)
					delegate.beginTask(name, work);
			}
		}
		
		public void done() {
			synchronized(mutex) {
				done = true;
				if (delegate != null) { 
					delegate.done();
				}
				mutex.notify();
			}
		}
		
		public synchronized void internalWorked(double work) {
			this.totalWork -= work;
			if (this.totalWork < 0) this.totalWork = 0; 
			if (delegate != null) delegate.internalWorked(work);
		}
		
		public synchronized boolean isCanceled() {
			if (delegate != null)
				return delegate.isCanceled();
			return false;
		}
		
		public synchronized void setCanceled(boolean flag) {
			if (delegate != null)
				delegate.setCanceled(flag);
		}
		
		public synchronized void setTaskName(String name) {
			this.name = name;
		}
		
		public synchronized void subTask(String subTaskName) {
		}
		
		public synchronized void worked(int work) {
			this.totalWork -= work;
			if (this.totalWork < 0) this.totalWork = 0; 
			if (delegate != null) delegate.worked(work);
		}
	}

	public boolean join(IProgressMonitor join) {
		JoinableProgressMonitor jpm;
		synchronized(this) {
			// The blocking marker and started flag are set even when no check is running, so a
			// later prescan sees hasStarted and skips, and a running one switches to full speed.
			data.setData(BLOCKINGINSTALL, new Object());
			data.setData(HASRUN, new Boolean(true));
			jpm = (JoinableProgressMonitor) data.getData(JOINABLE);
		}
		if (jpm != null) {
			jpm.join(join);
			return true;
		} else return false;
	}

	public synchronized IProgressMonitor markRunning() {
		data.setData(HASRUN, new Boolean(true));
		JoinableProgressMonitor jpm = new JoinableProgressMonitor();
		data.setData(JOINABLE, jpm);
		return jpm;
	}

	public synchronized IStatus getResult() {
		return (IStatus) data.getData(RESULT);
	}

	/**
	 * jpm.done runs after the context lock is released; the joiner's wait loop calls hasFinished,
	 * which needs that lock, while it holds the monitor's mutex.
	 */
	public void setResult(IStatus status) {
		JoinableProgressMonitor jpm;
		synchronized(this) {
			data.setData(RESULT, status);
			jpm = (JoinableProgressMonitor) data.getData(JOINABLE);
		}
		if (jpm != null)
			jpm.done();
	}

	public boolean hasStarted() {
		if (data.getData(HASRUN) != null)
			return true;
		return false;
	}

	public boolean hasFinished() {
		if (getResult() != null)
			return true;
		return false;
	}

	public boolean isBlockingInstall() {
		if (data.getData(BLOCKINGINSTALL) != null)
			return true;
		return false;
	}
}
