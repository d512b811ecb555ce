/*
 * Base background job for post-promote processing of one package. The constructor fills a
 * PackagePromotion record. run first cancels and joins any running job for the same package, then
 * publishes a promote alert. It starts a progress job whose monitor is handed to the subclass's
 * promotePackage. In a finally block it unlocks the model transaction, closes progress, drops the
 * package from the shared runningPromoteJobs map and clears the package's signing work. Jobs
 * compare equal by package id, and CleanBuildVisitor lets subclasses gather installers directories
 * for deletion.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public abstract class PromotePackageJob extends Job {
	
	protected static final Logger logger = Logger.getLogger(PromotePackageJob.class.getName());
	protected DeliveryPackage deliveryPackage;
	protected ModelTransaction transaction;
	protected PackagePromotionProgressJob progressJob;
	protected String version;
	protected PackagePromotion promotion;
	protected boolean doBuild;
	/**
	 * Alert event created by setupAlert during run and passed on by subclasses to their promotion
	 * work.
	 */
	protected AlertEvent event;
	/**
	 * Copy of the package id taken at construction; hashCode and equals use only this value.
	 */
	private String packageId;
	/**
	 * Shared by all instances and keyed by package id; it is a synchronized map, and it is also
	 * locked explicitly where a lookup and a change must happen together.
	 */
	protected static Map<String, PromotePackageJob> runningPromoteJobs = Collections.synchronizedMap(new HashMap<String, PromotePackageJob>());

	public PromotePackageJob(DeliveryPackage deliveryPackage, String version, ModelTransaction transaction, boolean doBuild) {
		super("Promote of " + deliveryPackage.getId());
		this.deliveryPackage = deliveryPackage;
		this.transaction = transaction;
		this.version = version;
		this.doBuild = doBuild;

		promotion = new PackagePromotion();
		promotion.setSdcServerVersion(Activator.getServerVersion());
		promotion.setPackageID(deliveryPackage.getId());
		promotion.setPackageVCVersion(version);
		promotion.setPromotionStartedAt(System.currentTimeMillis());
		promotion.setStatus(Status.OK_STATUS);
		// Path under which the promoted package is served; it ends in the package id followed by a
		// slash.
		promotion.setServerRelativeURIPath("/pulse/delivery/get/package/" + deliveryPackage.getId() + "/");
		
		this.packageId = deliveryPackage.getId();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		/* Stop any post-promote processing of this package that is still running */
		try {
			cancelPromoteIfRunning(deliveryPackage.getId());
		} catch (InterruptedException e) {
			// An interrupted join ends the job with OK status before any alert or promotion work
			// is done.
			return Status.OK_STATUS;
		}
		if (deliveryPackage.isDeleted()) {
			// For a deleted package, any queued build phase job is cancelled before the cleanup
			// starts.
			PackageBuildQueueService.getInstance().cancelBuildPhaseJob(deliveryPackage.getId());
		}
		logger.log(Level.INFO, "Beginning post-promote processing of " + deliveryPackage.getId());

		/* Set up the promote alert */
		String progressMessage = getProgressMesssage();
		setupAlert(progressMessage);
		progressJob = new PackagePromotionProgressJob(new EventProgressNotifier(event, progressMessage));
		// The progress job acts as the root monitor with 100 units; SubMonitor.convert returns a
		// SubMonitor, which the cast below relies on.
		IProgressMonitor subMonitor = SubMonitor.convert(progressJob, 100);
		progressJob.schedule();

		/* Locate the data directory and the promoted package directory */
		File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		// Versioned location, for example artifacts/promoted-packages/abc/1.2.0 under the data
		// directory; subclasses can use its parent to reach every version of the package.
		File packageDir = new File(dataDir, "artifacts/promoted-packages/" + deliveryPackage.getId() + "/" + version);

		try {
			promotePackage(dataDir, packageDir, (SubMonitor)subMonitor);
		} catch (OperationCanceledException e) {
			// Cancellation is reported as OK rather than CANCEL, and the finally block still
			// releases everything.
			return Status.OK_STATUS;
		} finally {
			// Runs on success, on cancel and on any other exception, so the lock, progress job and
			// map entry don't outlive this run.
			transaction.unlock();
			subMonitor.done();
			progressJob.done();
			synchronized (runningPromoteJobs) {
				runningPromoteJobs.remove(deliveryPackage.getId());
			}
			SigningQueueService.getInstance().cleanWorkByPackageId(deliveryPackage.getId());
		}

		return Status.OK_STATUS;
	}

	/**
	 * The entry is removed first, then a job in RUNNING state is cancelled through its progress
	 * job and joined. The map lock is released before the join, so the joined job can drop its
	 * own entry. A job in any other state only loses its entry.
	 */
	public static void cancelPromoteIfRunning(final String packageId) throws InterruptedException {
		PromotePackageJob toJoin = null;
		synchronized (runningPromoteJobs) {
			PromotePackageJob promoteJob = runningPromoteJobs.remove(packageId);
			if (promoteJob != null && promoteJob.getState() == Job.RUNNING) {
				logger.log(Level.INFO, "Canceling existing post-promote processing of " + packageId);
				promoteJob.progressJob.setCanceled(true);
				toJoin = promoteJob;
			}
		}
		if (toJoin != null) {
			toJoin.join();
		}
	}
	
	protected abstract void promotePackage(File dataDir, File packageDir, SubMonitor subMonitor) throws OperationCanceledException;
	
	protected abstract String getProgressMesssage();
	
	/**
	 * Returns null when the package has no promoted directory, so callers must handle a missing
	 * result.
	 */
	public File getBasePromotionDir(String packageID) {
		File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
		File baseDir = new File(dataDir, "artifacts/promoted-packages/" + packageID);
		if (baseDir.isDirectory() == false)
			return null;
		return baseDir;
	}
	
	protected void setupAlert(String progressMessage) {
		Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		// The alert text is the subclass prefix plus the package branding title.
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, progressMessage + deliveryPackage.getBranding().getTitle()));
		alert.setProgress(0.0);
		// Pairs the task type package.promote with the package id; PromoteSecondaryPackagesJob
		// matches exactly this pair to find the alert.
		alert.setIdentifier(new BackgroundTaskIdentifier("package.promote", deliveryPackage.getId()));
		event = new AlertEvent();
		event.setAlert(alert);
		EventsService.getInstance().publish(event);
	}

	public static boolean isPromoteRunning(String id)
	{
		// True while any entry exists for the id, whatever state that job is in.
		return (runningPromoteJobs.containsKey(id));
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With prime 31 and a start of 1, a null id hashes to 31 and any other id to 31 plus its
		// string hash.
		result = prime * result
				+ ((packageId == null) ? 0 : packageId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This is an exact class check, so jobs of different subclasses for the same package are
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		PromotePackageJob other = (PromotePackageJob) obj;
		if (packageId == null) {
			if (other.packageId != null)
				return false;
		} else if (!packageId.equals(other.packageId))
			return false;
		return true;
	}
	
	public String getPackageId() {
		return packageId;
	}

	/**
	 * Used with a depth-first walk; it only records directories named installers into the caller's
	 * set and deletes nothing itself.
	 */
	protected final class CleanBuildVisitor implements IPlatformServices.FileVisitor {
		private final Set<File> toClean;

		public CleanBuildVisitor(Set<File> toClean) {
			this.toClean = toClean;
		}

		@Override
		public void handle(File file, IProgressMonitor monitor) throws InterruptedException {
			if (file.isDirectory() && "installers".equals(file.getName())) {
				toClean.add(file);
			}
		}
	}
}
