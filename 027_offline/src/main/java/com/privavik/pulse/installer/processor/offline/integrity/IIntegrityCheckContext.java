package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * context that contains the result of the finished background integrity check
 * once this is non-null the check is finished
 */
public interface IIntegrityCheckContext extends ITypedContext {

	/**
	 * @return the result or null if the process is still running.
	 */
	public abstract IStatus getResult();

	/**
	 * @param status
	 *            sets the result status. it marks the end of the integrity
	 *            check
	 */
	public abstract void setResult(IStatus status);

	/**
	 * marks the check as running
	 */
	public IProgressMonitor markRunning();

	/**
	 * Joins the running integrity check. The check is marked as started and
	 * as blocking the install; if it is not yet marked as running, the
	 * method returns false.
	 */
	public boolean join(IProgressMonitor join);

	/**
	 * @return true if check was started
	 */
	public boolean hasStarted();
	
	/**
	 * @return true if check is finished
	 */
	public boolean hasFinished();

	/**
	 * @return true if check has blocked the install
	 */
	public boolean isBlockingInstall();
}
