/*
 * When run, removes one profile from the registry of the agent the profile belongs to. Both run
 * and cleanup drop the reference, so the removal is attempted at most once.
 */
package com.privavik.pulse.installer.context.base.undo.internal;

import com.privavik.pulse.installer.context.base.IUndoRunnable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * An undo contribution that removes a profile an install created from the profile registry of
 * its agent.
 */
public class ProfileRemovalRunnable implements IUndoRunnable {

	private IProfile profile;

	public ProfileRemovalRunnable(IProfile profile) {
		this.profile = profile;
	}

	public int getWorkEstimate() {
		return 1;
	}

	public IStatus run(IProgressMonitor monitor) {
		// The reference is null after a run or a cleanup, so later calls return OK without
		// touching a registry.
		if (profile == null) {
			return Status.OK_STATUS;
		}
		try {
			IProfileRegistry registry = (IProfileRegistry) profile.getProvisioningAgent().getService(IProfileRegistry.SERVICE_NAME);
			registry.removeProfile(profile.getProfileId());
		} catch (Exception e) {
			// Any failure comes back as an ERROR status that names the profile id and carries the
			// cause.
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Could not remove profile " + profile.getProfileId(), e);
		} finally {
			// Cleared even on failure, so a failed removal is not retried by a later run.
			profile = null;
		}
		return Status.OK_STATUS;
	}

	public void cleanup(IProgressMonitor monitor) {
		// the profile stays: the install succeeded
		profile = null;
	}
}
