/*
 * Commits, and optionally promotes, every secondary package that belongs to one principal package.
 * As an event listener, the job waits for the promote alert whose identifier is package.promote
 * with the principal id. It keeps that alert, unregisters itself and schedules itself. run then
 * waits until the alert is inactive, and stops quietly if the alert ended in error or cancel. It
 * reads the principal entry and its delegation policy through a ModelTransaction and selects
 * secondaries from ModelCache. Each secondary gets an empty commit, plus a promote commit when the
 * policy says so, and the results are gathered into one MultiStatus.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.AlertIdentifier;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.common.ServerDeliveryEventListener;
import com.privavik.pulse.server.delivery.ws.common.DirectoryStructureServices;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

/**
 * Job that is responsible to commit all the secondary packages of a principal package
 *
 */
public class PromoteSecondaryPackagesJob extends Job implements ServerDeliveryEventListener {

	private String principalPackageId;

	/**
	 * Copied into each promote request as the build-on-promote flag.
	 */
	private boolean buildOnPromote;

	/**
	 * Set by received from the principal's promote alert; it stays null when the job is scheduled
	 * directly, and then run does not wait.
	 */
	private Alert alert;

	public PromoteSecondaryPackagesJob(String principalPackageId, boolean buildOnPromote) {
		super("Promote Secondary Packages");
		this.principalPackageId = principalPackageId;
		this.buildOnPromote = buildOnPromote;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// If the principal package promotion alert was received, wait for it to finish
		if (this.alert != null) {
			waitForAlert();

			// If the principal promotion failed or was cancelled, the secondaries are left
			// untouched, yet the job still reports OK.
			if (this.alert.getStatus().matches(IStatus.ERROR) || this.alert.getStatus().matches(IStatus.CANCEL)) {
				return Status.OK_STATUS;
			}
		}

		ModelTransaction modelTransaction = new ModelTransaction();
		try {
			PrincipalDeliveryPackages allPackages = modelTransaction.getImmutable(PrincipalDeliveryPackages.class, null);
			if (allPackages == null) {
				String errorMessage = "Can not get principal packages to continue secondary packages promotion work";
				DeliveryLog.io().log(Level.WARNING, errorMessage);
				// Missing data yields a WARNING status rather than an exception, and the finally
				// block still unlocks the transaction.
				return new Status(IStatus.WARNING, Activator.PLUGIN_ID, errorMessage);
			}

			PrincipalPackage mainPackageEntry = allPackages.getPrincipalPackage(principalPackageId);

			if (mainPackageEntry == null || mainPackageEntry.getDelegationPolicy() == null) {
				String errorMessage = MessageFormat.format("Package {0} is not a valid principal package", principalPackageId);
				DeliveryLog.io().log(Level.WARNING, errorMessage);
				return new Status(IStatus.WARNING, Activator.PLUGIN_ID, errorMessage);
			}

			// The entry holds only a reference, so the full policy is loaded by its id and may be
			// absent.
			DelegationPolicy policy = modelTransaction.getVersioned(DelegationPolicy.class, mainPackageEntry.getDelegationPolicy().getId());

			if (policy == null) {
				String errorMessage = MessageFormat.format("Delegation policy {0} is invalid or it does not exist", mainPackageEntry.getDelegationPolicy().getId());
				DeliveryLog.io().log(Level.WARNING, errorMessage);
				return new Status(IStatus.WARNING, Activator.PLUGIN_ID, errorMessage);
			}

			Collection<DeliveryPackage> allAvailablePackages = ModelCache.getInstance().getAllPackages();
			// The sorted set orders secondaries by their natural ordering, which fixes the commit
			// order, and drops packages that compare equal.
			SortedSet<DeliveryPackage> packages = new TreeSet<DeliveryPackage>();
			for (DeliveryPackage pkg : allAvailablePackages) {
				// Packages without a principal are skipped before the id comparison, which would
				// otherwise dereference null.
				if (pkg.getPrincipalPackageId() == null) {
					continue;
				}
				if (principalPackageId.equals(pkg.getPrincipalPackageId().getId())) {
					packages.add(pkg);
				}
			}

			if (packages.isEmpty()) {
				String errorMessage = MessageFormat.format("Principal package {0} does not have secondary packages", principalPackageId);
				DeliveryLog.io().log(Level.INFO, errorMessage);
				// Having no secondaries is a normal outcome and is reported as OK.
				return new Status(IStatus.OK, Activator.PLUGIN_ID, errorMessage);
			}

			List<IStatus> status = new ArrayList<IStatus>();
			for (DeliveryPackage pkg : packages) {
				// commitPackage catches its own errors, so a failing package adds an ERROR child
				// and the loop goes on to the rest.
				status.add(commitPackage(pkg, policy.hasPromoteSecondaryPackages()));
			}

			// The children keep their own severities, so a failed commit still shows in the
			// combined result.
			return new MultiStatus(Activator.PLUGIN_ID, IStatus.OK, status.toArray(new Status[status.size()]), "Delegation policy, secondary packages promotion", null);
		} catch (Exception e) {
			// Only errors outside commitPackage, such as failures reading the model, reach here
			// and turn the whole job into ERROR.
			DeliveryLog.io().log(Level.SEVERE, "Can not promote secondary packages", e);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Can not promote secondary packages");
		} finally {
			modelTransaction.unlock();
		}

	}

	private void waitForAlert() {
		// isActive is re-read on each pass outside the lock; an interrupt is logged and the loop
		// continues, so only the alert becoming inactive ends the wait.
		while (alert.isActive()) {
			synchronized (alert) {
				try {
					// wait needs the alert's monitor; each slice lasts at most 1500 ms and ends
					// early if something notifies the alert.
					alert.wait(1500);
				} catch (InterruptedException e) {
					DeliveryLog.io().log(Level.WARNING, "Error while waiting for principal package promotion " + this.principalPackageId, e);
				}
			}
		}

	}

	/**
	 * Commit the package into MetaVC.
	 * 
	 * the commit uses the flag to promote or not the commit after it is committed.
	 */
	private IStatus commitPackage(DeliveryPackage pkg, boolean promote) {

		File dataDirectory = getDataDirectory();
		IPath dirPath = new Path(dataDirectory.getAbsolutePath());

		try {

			// The version in the latest vc.meta is the base for both the commit and the promotion
			// requests.
			Commit mainPackagesCommit = getLatestComit(pkg, dirPath);

			// the version we use to create the current version (without rev
			// qualifier)
			Version parsedVersion = Version.parseVersion(mainPackagesCommit.getVersion());

			// Construction of the commit request
			CommitRequest commitRequest = new CommitRequest();
			commitRequest.setAuthentication(new AuthenticationKey());
			commitRequest.getAuthentication().setUser("system");
			commitRequest.setComment("Delegation policy, secondary package commit");
			commitRequest.setCurrentVersion(mainPackagesCommit.getVersion());
			// The same metavc path is used by both requests, for example metavc/packages/abc for
			// package abc.
			commitRequest.setDirectoryPath("metavc/packages/" + pkg.getId());
			// we do not have content to commit so just use the streamProvider
			// to return empty
			commitRequest.setStreamProvider(new EmptyStreamProvider());
			// Sent as user system with no content streams, through a CommitService created with
			// both flags true.
			new CommitService(true, true).invokeAuthenticated(commitRequest);
			
			if (promote) {
				// we compute the version we passed to the promotion
				Version promotionVersion = new Version(parsedVersion.getMajor(), parsedVersion.getMinor() + 1, 0);

				// we create the promotion request and we promote the package
				CommitRequest promotionRequest = new CommitRequest();
				promotionRequest.setAuthentication(new AuthenticationKey());
				promotionRequest.getAuthentication().setUser("system");
				promotionRequest.setComment("Delegation policy, secondary package promote");
				promotionRequest.setCurrentVersion(promotionVersion.toString());
				promotionRequest.setPromote(new FlagValue());
				// The presence of the flag object means yes; null leaves build on promote unset.
				promotionRequest.setBuildOnPromote(this.buildOnPromote ? new FlagValue() : null);
				promotionRequest.setDirectoryPath("metavc/packages/" + pkg.getId());
				// we do not have content to commit so just use the streamProvider to return  empty
				promotionRequest.setStreamProvider(new EmptyStreamProvider());
				new CommitService(true, true).invokeAuthenticated(promotionRequest);
			}

		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not promote secondary package", e);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error commiting the package " + pkg.getId(), e);
		}

		// Reached only when the commit succeeded and, if promotion was asked for, the promotion
		// also succeeded.
		DeliveryLog.io().log(Level.INFO, new StringBuilder("Delegation policy, Secondary package ").append(pkg.getBranding().getTitle()).append(" promoted correctly").toString());
		return Status.OK_STATUS;

	}

	/**
	 * Reads vc.meta from the directory that getLastestChildDirectory returns under the package's
	 * MetaVC root in the data directory, and unmarshals it as a Commit.
	 */
	private Commit getLatestComit(DeliveryPackage pkg, IPath dirPath) throws DeliverySerializationException {
		IVersionedContentProvider contentProvider = pkg.getContentProvider();
		File packageFolder = DirectoryStructureServices.getLastestChildDirectory(dirPath.append(contentProvider.getRoot().getPathInMetaVC()).toFile());
		File vcFile = new File(packageFolder, "vc.meta");

		return DeliveryMarshaller.getInstance().unmarshalFromFile(Commit.class, vcFile, false);
	}

	protected File getDataDirectory() {
		// Protected so a subclass can supply another directory; by default it reads the same
		// system property as the promote jobs.
		return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.privavik.pulse.server.delivery.common.ServerDeliveryEventListener#received(com.privavik.pulse.common.delivery.ws.event. DeliveryEvent)
	 */
	@Override
	public void received(DeliveryEvent event) {

		// Events that are not alerts, that carry no alert or that carry another identifier type
		// are ignored, and the listener stays registered.
		if (event instanceof AlertEvent) {

			Alert receivedAlert = ((AlertEvent) event).getAlert();

			if (receivedAlert == null) {
				return;
			}

			AlertIdentifier identifier = receivedAlert.getIdentifier();
			if (!(identifier instanceof BackgroundTaskIdentifier)) {
				return;
			}

			BackgroundTaskIdentifier bgId = (BackgroundTaskIdentifier) identifier;

			// Matches the identifier that PromotePackageJob.setupAlert builds for the principal;
			// the listener is removed before scheduling, so a later alert won't schedule the job
			// again.
			if ("package.promote".equals(bgId.getTaskType()) && principalPackageId.equals(bgId.getTaskId())) {
				this.alert = receivedAlert;
				EventsService.getInstance().removeListener(this);
				schedule();
			}
		}
	}

	/**
	 * Binary stream provider that does not return anything
	 */
	private static final class EmptyStreamProvider implements IBinaryStreamProvider {

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider#getStreamNames()
		 */
		@Override
		public Set<String> getStreamNames() {
			// No stream names are listed, so callers have nothing to fetch by name.
			return Collections.emptySet();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider#getStreamByName(java.lang.String)
		 */
		@Override
		public InputStream getStreamByName(String streamId) throws IOException {
			// Any name fails, since this provider holds no streams.
			throw new FileNotFoundException(streamId);
		}
	}

}
