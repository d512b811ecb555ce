/*
 * When run, removes the artifact descriptors it was given from one artifact repository and then
 * forgets them, whether or not the removal worked. cleanup forgets them without touching the
 * repository.
 */
package com.privavik.pulse.installer.context.base.undo.internal;

import com.privavik.pulse.installer.context.base.IUndoRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * An undo contribution that takes the artifacts an install added back out of the repository they
 * were added to.
 */
public class ArtifactsRemovalRunnable implements IUndoRunnable {

	private final IArtifactRepository repository;

	private final List<IArtifactDescriptor> descriptors;

	public ArtifactsRemovalRunnable(IArtifactRepository repository, Collection<IArtifactDescriptor> descriptors) {
		this.repository = repository;
		// The descriptors are copied, so later changes to the caller's collection do not change
		// what is removed.
		this.descriptors = new ArrayList<IArtifactDescriptor>(descriptors);
	}

	/**
	 * One unit of work per descriptor; for example, three descriptors give an estimate of 3.
	 */
	public int getWorkEstimate() {
		return descriptors.size();
	}

	public IStatus run(IProgressMonitor monitor) {
		try {
			repository.removeDescriptors(descriptors.toArray(new IArtifactDescriptor[descriptors.size()]), monitor);
		} catch (Exception e) {
			// Any failure is returned as an ERROR status carrying the cause, instead of being
			// thrown.
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Could not remove the added artifacts from " + repository.getLocation(), e);
		} finally {
			// The list is cleared even on failure, so a second run hands the repository an empty
			// array.
			descriptors.clear();
		}
		return Status.OK_STATUS;
	}

	public void cleanup(IProgressMonitor monitor) {
		// the artifacts stay: the install succeeded
		descriptors.clear();
	}
}
