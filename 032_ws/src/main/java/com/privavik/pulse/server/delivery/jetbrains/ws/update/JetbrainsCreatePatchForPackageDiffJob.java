/*
 * Runs an Eclipse background job that computes JetBrains patches for a delivery package between an
 * old and a new version. The constructor builds the worker once, and each run of the job hands the
 * work to that worker and returns its status.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

public class JetbrainsCreatePatchForPackageDiffJob extends Job {

	private JetbrainsOldPatchDiffWorker patchWorker = null;
	
	public JetbrainsCreatePatchForPackageDiffJob(DeliveryPackage parent, Version oldVersion, Version newVersion) {
		super("Calculate old jetbrains patch job");
		patchWorker = new JetbrainsOldPatchDiffWorker(parent, oldVersion, newVersion);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return patchWorker.run();
	}

}
