package com.privavik.intellij.runtime.sync;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A class that does preliminary connectivity checks against a package and server.
 */
public class ConnectivityCheck {

	/**
	 * Holds one result per job. The first result stored wins; see setStatus.
	 */
	private final Map<ConnectivityWorkJob, IStatus> statuses;
	private final Set<ConnectivityWorkJob> work;
	/**
	 * A pool of plain token objects that caps how many jobs run checkConnectivity at once.
	 */
	private final List<Object> locks;
	private boolean isRunning;

	/**
	 * Create a check with no predefined work -- work can be added using
	 * {@link #addWork(ConnectivityWorkJob)}.
	 */
	public ConnectivityCheck() {
		this(new HashSet<ConnectivityWorkJob>());
	}

	/**
	 * Create a check with predefined work.
	 * 
	 * @param work
	 *            the work to perform.
	 */
	public ConnectivityCheck(Set<ConnectivityWorkJob> work) {
		// Allows up to 4 jobs to run at once by default.
		this(work, 4);
	}
	
	/**
	 * Create a check with predefined work and a specific number of concurrent locks (for network limiting).
	 * 
	 * @param work
	 *            the work to perform.
	 * @param maxWorkers
	 *            the number of jobs that may run at the same time.
	 */
	public ConnectivityCheck(Set<ConnectivityWorkJob> work, int maxWorkers) {
		// The caller's set is wrapped, not copied, so changes made through the original set are
		// visible here.
		this.work = Collections.synchronizedSet(work);
		this.statuses = Collections.synchronizedMap(new HashMap<ConnectivityWorkJob, IStatus>());
		this.isRunning = false;
		this.locks = Collections.synchronizedList(new LinkedList<Object>());
		// With maxWorkers of zero or less, no lock is ever free. Jobs then keep rescheduling and
		// get a status only when the timeout fills them in.
		for (int i = 0; i < maxWorkers; i++) {
			locks.add(new Object());
		}
	}

	/**
	 * Set the result (status) for a job; only the first result is kept.
	 * 
	 * @param work
	 *            the job.
	 * @param status
	 *            the result.
	 */
	public void setStatus(ConnectivityWorkJob work, IStatus status) {
		// Only the first status is kept, so the timeout ERROR written later does not replace a
		// real result, and a late real result does not replace the timeout.
		synchronized (this.statuses) {
			if (statuses.get(work) == null) {
				statuses.put(work, status);
			}
		}
		// Wakes the wait(300) in checkConnectivity so it can react before the interval ends.
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Get the status for a specific job.
	 * 
	 * @param work
	 *            the job.
	 * @return the result or null.
	 */
	public IStatus getStatus(ConnectivityWorkJob work) {
		return statuses.get(work);
	}

	/**
	 * Determine if the connectivity work is complete (i.e, all jobs have a
	 * status).
	 * 
	 * @return whether all jobs have a status.
	 */
	public boolean isComplete() {
		// Copies the work set first so the work and statuses locks are never held together.
		Set<ConnectivityWorkJob> localWork;
		synchronized (this.work) {
			localWork = new HashSet<ConnectivityWorkJob>(this.work);
		}
		synchronized (this.statuses) {
			return this.statuses.keySet().containsAll(localWork);
		}
	}

	/**
	 * Check connectivity work and block until completion.
	 * 
	 * @param timeout
	 *            how long to block for before throwing an exception
	 * @param breakOnProxyAuthWork
	 *            If specified, return as soon as we detect this work needs proxy auth
	 * @param progress
	 *            a monitor for tracking progress
	 * @throws TimeoutException
	 *             if the connectivity check does not complete.
	 */
	public void checkConnectivity(long timeout, ConnectivityWorkJob breakOnProxyAuthWork, IProgressMonitor progress) throws TimeoutException, InterruptedException {
		// Empty work is rejected; otherwise isComplete would be true at once.
		if (this.work == null || this.work.isEmpty()) {
			throw new IllegalStateException("Some connectivity work must be specified");
		}
		isRunning = true;
		try {
			// Absolute deadline. For example, a timeout of 5000 at time 1000 gives an end of 6000.
			long end = timeout + System.currentTimeMillis();

			// Each job is worth 100 progress units, so 3 jobs give 300.
			SubMonitor monitor = SubMonitor.convert(progress, work.size() * 100);

			for (ConnectivityWorkJob job : work.toArray(new ConnectivityWorkJob[0])) {
				job.setConnectivityCheck(this);
				job.schedule();
			}

			int lastRemaining = this.work.size();

			while (true) {
				// Completion and cancel return directly and skip the job.cancel loop below. Only
				// the proxy-auth break reaches that loop.
				if (this.isComplete()) {
					return;
				} else if (monitor.isCanceled()) {
					return;
				}
				long remaining = end - System.currentTimeMillis();
				// On timeout every job is given an ERROR status with code 408 and cancelled. Jobs
				// that already finished keep their earlier result because setStatus keeps the
				// first one.
				if (remaining <= 0) {
					for (ConnectivityWorkJob job : work.toArray(new ConnectivityWorkJob[0])) {
						setStatus(job, new Status(IStatus.ERROR, "com.privavik.sdc.runtime", HttpURLConnection.HTTP_CLIENT_TIMEOUT,
								"Timed out while accessing " + job, null));
						job.cancel();
					}
					synchronized (this) {
						this.notifyAll();
					}
					throw new TimeoutException();
				}
				// Progress adds 51 when the count of pending jobs changes and 1 otherwise, then
				// rescales. For example, with 3 jobs, after one finishes the remaining work is set
				// to 200.
				int remainingWork = this.work.size() - statuses.size();
				if (lastRemaining != remainingWork) {
					monitor.worked(51);
					lastRemaining = remainingWork;
				} else {
					monitor.worked(1);
				}

				monitor.setWorkRemaining(remainingWork * 100);
				synchronized (this) {
					this.wait(300);
				}
				// Checked after each wait, so a 407 result ends the loop within about 300 ms.
				if(shouldBreakBecauseOfProxyAuth(breakOnProxyAuthWork)){
					break;
				}
			}
			for (ConnectivityWorkJob job : work.toArray(new ConnectivityWorkJob[0])) {
				job.cancel();
			}
		} finally {
			isRunning = false;
		}
	}

	/**
	 * With no job given, a 407 result from any job breaks the loop; otherwise only the given job
	 * counts.
	 */
	private boolean shouldBreakBecauseOfProxyAuth(ConnectivityWorkJob breakOnProxyAuthWork) {
		if(breakOnProxyAuthWork == null){
			Set<ConnectivityWorkJob> localWork;
			synchronized (this.work) {
				localWork = new HashSet<ConnectivityWorkJob>(this.work);
			}
			for (ConnectivityWorkJob workJob : localWork) {
				if(isRequiresProxyAuth(workJob)){
					return true;
				}
			}
			return false;
		}
		return isRequiresProxyAuth(breakOnProxyAuthWork);
	}

	/**
	 * 
	 * @return true if the packagePull is finished and 
	 *  if it returns 407 status code
	 */
	public boolean isRequiresProxyAuth(ConnectivityWorkJob packagePull) {
		if(packagePull == null){
			return false;
		}
		IStatus status = getStatus(packagePull);
		if(status == null){
			return false;
		}
		return status.matches(IStatus.ERROR) && HttpURLConnection.HTTP_PROXY_AUTH == status.getCode();
	}

	/**
	 * 
	 * @return true if the packagePull is finished and 
	 *  if the package code cannot be extracted
	 */
	public boolean isExtractFailure(ConnectivityWorkJob packagePull) {
		if(packagePull == null){
			return false;
		}
		IStatus status = getStatus(packagePull);
		if(status == null){
			return false;
		}
		return status.matches(IStatus.ERROR) && 52341 == status.getCode();
	}

	/**
	 * Determine if work is unreachable.
	 * 
	 * @param work
	 *            the job.
	 * @return whether it is unreachable.
	 */
	public boolean isUnreachable(ConnectivityWorkJob work) {
		// A job with no status yet counts as unreachable, whereas the proxy-auth and not-found
		// checks return false in that case.
		IStatus status = getStatus(work);
		if (status == null) {
			return true;
		}
		return status.matches(IStatus.ERROR);
	}

	/**
	 * Release a lock for lock limiting.
	 * 
	 * @param lock
	 *            the lock obtained from {@link #getLock()}.
	 */
	public void releaseLock(Object lock) {
		// Returned tokens go to the tail and getLock takes from the head. Any object is accepted.
		synchronized (locks) {
			locks.add(lock);
		}
	}

	/**
	 * Get a lock for lock limiting
	 * 
	 * @return a lock, or null if none is free.
	 */
	public Object getLock() {
		synchronized (locks) {
			if (locks.isEmpty()) {
				return null;
			} else {
				return locks.remove(0);
			}
		}
	}

	/**
	 * Add new work to the check.
	 * 
	 * @param job
	 *            the job to add.
	 */
	public void addWork(ConnectivityWorkJob job) {
		job.setConnectivityCheck(this);
		work.add(job);
		// Work added during a run is scheduled at once. Otherwise it waits for checkConnectivity
		// to schedule it, and work added after a run ends is not scheduled.
		if (isRunning) {
			job.schedule();
		}
	}

	/**
	 * Determine whether the connectivity check has indicated that it
	 * was cancelled.
	 * 
	 * @return whether all work is cancelled.
	 */
	public boolean hasOnlyCancelResults() {
		// Returns false when there are no statuses at all, so an untouched check is not reported
		// as cancelled.
		Set<IStatus> localStatuses;
		synchronized (statuses) {
			localStatuses = new HashSet<IStatus>(statuses.values());
		}
		for (IStatus status : localStatuses) {
			if (!status.matches(IStatus.CANCEL)) {
				return false;
			}
		}
		return !localStatuses.isEmpty();
	}

	public boolean hasProxyAuthResult() {
		synchronized (statuses) {
			for (IStatus status : statuses.values()) {
				if (status.matches(IStatus.ERROR) && status.getCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determine whether the connectivity check found an error.
	 * 
	 * @return whether any job finished with an error status.
	 */
	public boolean hasErrorResult() {
		Set<IStatus> localStatuses;

		synchronized (statuses) {
			localStatuses = new HashSet<IStatus>(statuses.values());
		}
		for (IStatus status : localStatuses) {
			if (status.matches(IStatus.ERROR)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Determine whether the connectivity check was successful.
	 * 
	 * @return whether the check was successful.
	 */
	public boolean hasSuccess() {
		// One OK status is enough, even if other jobs failed.
		synchronized (statuses) {
			for (IStatus status : statuses.values()) {
				if (status.isOK()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Determine if a specific piece of work is in the check.
	 * 
	 * @param potentialWork
	 *            the work to test.
	 * @return whether it is in the check.
	 */
	public boolean contains(ConnectivityWorkJob potentialWork) {
		return work.contains(potentialWork);
	}

	/**
	 * Get an unmodifiable set of work in the check.
	 * 
	 * @return the set of work.
	 */
	public Set<ConnectivityWorkJob> getWork() {
		// Returns a read-only view, not a copy, so it reflects work added later.
		synchronized (this.work) {
			return Collections.unmodifiableSet(this.work);
		}
	}

	/**
	 * Walks the cause chain. When a cause is a CoreException whose status carries an exception, it
	 * follows that exception instead of the CoreException's own cause. A throwable that is its own
	 * cause stops the walk.
	 */
	public static boolean isFileNotFoundException(Throwable throwable) {
		if(throwable == null){
			return false;
		}
		if(throwable instanceof FileNotFoundException){
			return true;
		}
		Throwable cause = throwable.getCause();
		if(cause instanceof CoreException){
			IStatus status = ((CoreException)cause).getStatus();
			if(status != null && status.getException() != null){
				return isFileNotFoundException(status.getException());
			}
		}
		if(cause == null || cause.equals(throwable)){
			return false;
		}
		return isFileNotFoundException(cause);
	}

	public static boolean isServerBusyException(Throwable throwable) {
		if(throwable == null){
			return false;
		}
		if(throwable instanceof ServerBusyException){
			return true;
		}
		Throwable cause = throwable.getCause();
		if(cause instanceof CoreException){
			IStatus status = ((CoreException)cause).getStatus();
			if(status != null && status.getException() != null){
				return isServerBusyException(status.getException());
			}
		}
		if(cause == null || cause.equals(throwable)){
			return false;
		}
		return isServerBusyException(cause);
	}

	public static boolean isProxyAuthException(Throwable throwable) {
		if(throwable == null){
			return false;
		}
		//matches on the message; a redirect loop is also treated as a proxy authentication failure
		String message = throwable.getMessage();
		if(message != null && (message.contains("407") || message.contains("erver redirected too many"))){
			return true;
		}
		Throwable cause = throwable.getCause();
		if(cause instanceof CoreException){
			IStatus status = ((CoreException)cause).getStatus();
			if(status != null && status.getException() != null){
				return isProxyAuthException(status.getException());
			}
		}
		if(cause == null || cause.equals(throwable)){
			return false;
		}
		return isProxyAuthException(cause);
	}

	public static boolean isConnectException(Throwable throwable) {
		if(throwable == null){
			return false;
		}
		// Socket timeouts count as connect failures as well as refused connections.
		if(throwable instanceof SocketTimeoutException){
			return true;
		}
		if(throwable instanceof ConnectException){
			return true;
		}
		Throwable cause = throwable.getCause();
		if(cause instanceof CoreException){
			IStatus status = ((CoreException)cause).getStatus();
			if(status != null && status.getException() != null){
				return isConnectException(status.getException());
			}
		}
		if(cause == null || cause.equals(throwable)){
			return false;
		}
		return isConnectException(cause);
	}

	/**
	 * Check if the work job finished with a 404 error status.
	 * @param packagePull
	 *            the job.
	 * @return whether the job's status is a 404 error.
	 */
	public boolean isFileNotFound(ConnectivityWorkJob packagePull) {
		if(packagePull == null){
			return false;
		}
		IStatus status = getStatus(packagePull);
		if(status == null){
			return false;
		}
		return status.matches(IStatus.ERROR) && HttpURLConnection.HTTP_NOT_FOUND == status.getCode();
	}
}
