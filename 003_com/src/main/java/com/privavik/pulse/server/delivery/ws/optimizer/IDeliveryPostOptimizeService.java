package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.server.delivery.ws.internal.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A post optimization service - this is used in post optimizing activities like
 * pack installed P2 packages.<br>
 * 
 */
public interface IDeliveryPostOptimizeService {

	/** Status reported when post optimization runs low on disk space */
	public static final IStatus LOW_SPACE_RESULT = new Status(IStatus.ERROR,
			Activator.PLUGIN_ID, "Low disk space on post optimization",
			new PostOptimizationLowDiskException());

	/**
	 * Runs the post optimization; <code>callback</code> is run to restart the
	 * optimization once enough disk space is available again
	 */
	public IStatus postOptimize(Runnable callback, IProgressMonitor monitor);

	/**
	 * Supplies {@link PostOptimizePack} data to this service
	 */
	public void setPostOptimizePackData(PostOptimizePack postOptimizePackData);

}
