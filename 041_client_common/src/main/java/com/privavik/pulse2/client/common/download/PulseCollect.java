/*
 * Replaces p2's collect with a per-unit download loop. It first totals each unit's artifact
 * download sizes from the context's descriptors. Then it downloads one unit's requests at a time,
 * each with its own DownloadManager. Before each unit it waits while PulseDownloadMonitor is
 * paused. After each unit it reports remaining bytes, an estimated time and whether the last unit
 * failed. One unit's failure is collected and the loop goes on to the next.
 */
package com.privavik.pulse2.client.common.download;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.DownloadManager;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

/**
 * The client's collect phase: the artifacts the plan's units need are downloaded from the
 * context's artifact repositories into the bundle pool as p2's collect does, one unit's requests
 * after another, so that PulseDownloadMonitor's listeners learn what remains (from the artifacts'
 * download sizes and the speed so far) and a pause takes hold between them.
 */
@SuppressWarnings("restriction")
public class PulseCollect extends Collect {

	public PulseCollect(int weight) {
		super(weight);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IStatus completePhase(IProgressMonitor monitor, IProfile profile, java.util.Map<String, Object> parameters) {
		// One array of requests per unit. Each array is later handed whole to a single
		// DownloadManager.
		List<IArtifactRequest[]> requests = (List<IArtifactRequest[]>) parameters.get(PARM_ARTIFACT_REQUESTS);
		// Nothing to collect: returns before the context's repositories are queried.
		if (requests == null || requests.isEmpty())
			return Status.OK_STATUS;
		ProvisioningContext context = (ProvisioningContext) parameters.get(PARM_CONTEXT);
		IProvisioningAgent agent = (IProvisioningAgent) parameters.get(PARM_AGENT);
		// One tick for the descriptor lookup, then one per unit.
		SubMonitor progress = SubMonitor.convert(monitor, requests.size() + 1);
		IQueryable<IArtifactDescriptor> descriptors = context.getArtifactDescriptors(progress.newChild(1));
		long[] sizes = new long[requests.size()];
		long remaining = 0;
		// An artifact with no recorded download size adds 0. The total and the estimates then
		// understate what is left.
		for (int i = 0; i < sizes.length; i++) {
			for (IArtifactRequest request : requests.get(i))
				sizes[i] += downloadSize(descriptors, request);
			remaining += sizes[i];
		}
		MultiStatus result = new MultiStatus("com.privavik.pulse2.client.common", 0, "Unable to download the artifacts", null);
		long start = System.currentTimeMillis();
		long done = 0;
		// Duration 0 tells listeners the speed is not yet known.
		PulseDownloadMonitor.fireRemainingSize(remaining, 0);
		for (int i = 0; i < sizes.length; i++) {
			try {
				// Checked before each unit, so a pause takes effect only between units. An
				// interrupt while waiting cancels the phase.
				PulseDownloadMonitor.awaitResume();
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
			if (progress.isCanceled())
				return Status.CANCEL_STATUS;
			DownloadManager manager = new DownloadManager(context, agent);
			manager.add(requests.get(i));
			IStatus status = manager.start(progress.newChild(1));
			// Sent after every unit, so a later unit without errors clears the failure flag again.
			PulseDownloadMonitor.fireNetworkFailuresOccuring(status.matches(IStatus.ERROR));
			// Failures are collected rather than returned, and the remaining units are still
			// tried.
			if (!status.isOK())
				result.add(status);
			done += sizes[i];
			remaining -= sizes[i];
			// At least 1 ms, so the estimate never rests on zero elapsed time.
			long elapsed = Math.max(1, System.currentTimeMillis() - start);
			// Seconds left at the average speed so far. For example, 2,000,000 bytes done in 4000
			// ms with 6,000,000 remaining gives 6,000,000 × 4000 / 2,000,000 / 1000 = 12. The
			// check for done == 0 covers units whose sizes were all 0.
			PulseDownloadMonitor.fireRemainingSize(remaining, done == 0 ? 0 : remaining * elapsed / done / 1000);
		}
		// Returns the shared OK status instead of an empty MultiStatus.
		return result.isOK() ? Status.OK_STATUS : result;
	}

	/** The download size the repositories give the request's artifact, 0 when none does. */
	private static long downloadSize(IQueryable<IArtifactDescriptor> descriptors, IArtifactRequest request) {
		// The first descriptor that records a size wins. A non-numeric size throws
		// NumberFormatException out of the phase.
		for (IArtifactDescriptor descriptor : descriptors.query(new ArtifactDescriptorQuery(request.getArtifactKey()), null)) {
			String size = descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
			if (size != null)
				return Long.parseLong(size);
		}
		return 0;
	}
}
