/*
 * Extends the p2 Collect phase, overriding its completion step to add up artifact sizes for the
 * collected artifact requests instead of acting on them. Sizes come from the source repository's
 * descriptors. The sum is left in the public field totalDiskspace, which the caller reads after
 * the engine run.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

public class BundledDiskspaceCollect extends Collect {

	private final IArtifactRepository sourceRepo;
	public long totalDiskspace = 0l;
	

	public BundledDiskspaceCollect(IArtifactRepository sourceRepo, int weight) {
		super(weight);
		this.sourceRepo = sourceRepo;
		// These are inherited Collect work weights, set here for the pre-perform, main and
		// post-perform steps.
		prePerformWork = 10;
		mainPerformWork = 100;
		postPerformWork = 1000;
	}

	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, Map parameters) {
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// The requests arrive grouped as arrays under the "artifactRequests" parameter. With none,
		// the method returns early and the total keeps its previous value.
		List<IArtifactRequest[]> requests = (List<IArtifactRequest[]>) parameters.get("artifactRequests");

		if (requests == null || requests.isEmpty()) {
			return Status.OK_STATUS;
		}

		SubMonitor subMonitor = SubMonitor.convert(monitor, requests.size());
		// The total is reset so that running the phase again does not add to an earlier sum.
		totalDiskspace = 0l;
		
		for (IArtifactRequest[] requestGroup : requests) {
			IProgressMonitor nextMonitor = subMonitor.newChild(1);
			nextMonitor.beginTask(new String(), requestGroup.length);
			for (IArtifactRequest request : requestGroup) {
				try {
					IArtifactKey artifactKey = request.getArtifactKey();
					IArtifactDescriptor[] candidates = sourceRepo.getArtifactDescriptors(artifactKey);
					if (candidates == null || candidates.length == 0) {
						continue;
					}
					
					// Only the first descriptor with a positive size counts for each artifact. For
					// example, descriptors sized 0 then 500 add 500, and an artifact with no sized
					// descriptor adds nothing.
					for( IArtifactDescriptor desc : candidates ) {
						long size = descriptorSize( desc );
						if ( size > 0 ) {
							totalDiskspace += size;
							break; //first descriptor with a known size
						}
					}
				} finally {
					nextMonitor.worked(1);
				}
			}
		}

		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}
	
	private long descriptorSize( IArtifactDescriptor desc ) {
		String size = desc.getProperty("artifact.size");
		// artifact.size is preferred over download.size, and the string "0" counts as absent. For
		// example, artifact.size "0" with download.size "300" gives 300.
		if ( size != null && !"0".equals(size)) {
			return Long.parseLong(size);
		}
		String dwSize = desc.getProperty("download.size");
		if ( dwSize != null && !"0".equals(dwSize) ) {
			return Long.parseLong(dwSize);
		}
		return 0l;
	}
	
}
