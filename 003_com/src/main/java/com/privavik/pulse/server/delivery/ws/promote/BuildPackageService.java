/*
 * Handles a build-package request. It checks authorization, picks the newest promotion recorded
 * for the requested package guid and loads the delivery package at that promotion's revision. It
 * then queues a PackageBuildPhaseJob to build its installers. If there is no promotion, the
 * installers are already built, or a promote for the package is running, it queues no build and
 * puts an error status on the response. The lookup transaction is unlocked in a finally block,
 * while the queued job gets its own new ModelTransaction.
 */
package com.privavik.pulse.server.delivery.ws.promote;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageResponse;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AbstractActionMetaAreaService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

@SuppressWarnings("restriction")
public class BuildPackageService extends AbstractActionMetaAreaService<BuildPackageRequest, BuildPackageResponse> {

	private static final long serialVersionUID = 3611993561215341763L;

	public BuildPackageService() {
		super(BuildPackageRequest.class);
	}

	/**
	 * Checks the request-level build permission first. If that is not AUTHORIZED, the result of
	 * the guid-specific check is returned instead.
	 */
	@Override
	protected ClientAuthorization getAuthorization(BuildPackageRequest request, AuthenticationKey key) {
		ClientAuthorization authorized = key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_BUILD_PACKAGE,
				request);
		if (authorized == ClientAuthorization.AUTHORIZED) {
			return authorized;
		}
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_BUILD_PACKAGE, request.getGuid(),
				request);
	}

	@Override
	protected BuildPackageResponse invokeAuthenticated(BuildPackageRequest request) throws Exception {
		BuildPackageResponse response = new BuildPackageResponse();
		trace(MessageFormat.format("Build on of {0}", request.getGuid()), "invoke");

		File dataDirectory = getDataDirectory();
		String guid = request.getGuid();
		// Held only for the lookups below and released in the finally block, whatever path is
		// taken.
		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			SortedSet<PackagePromotion> psorted = transaction.getPackagePromotionsFor(request.getGuid());
			PackagePromotion promotion = null;
			Version promoteVersion = null;
			// Keeps the matching promotion with the highest OSGi version. For example, promotions
			// 1.0 and 1.2 for the guid end with promotion set to the 1.2 entry, since 1.2 compares
			// greater than 1.0.
			for (PackagePromotion p : psorted) {
				if (promotion == null && guid.equals(p.getPackageID())) {
					promotion = p;
					promoteVersion = Version.parseVersion(promotion.getPackageVCVersion());
				} else {
					Version pVersion = Version.parseVersion(p.getPackageVCVersion());
					if (guid.equals(p.getPackageID()) && pVersion.compareTo(promoteVersion) > 0) {
						promotion = p;
						promoteVersion = Version.parseVersion(promotion.getPackageVCVersion());
					}
				}
			}
			// With no promotion the package is loaded at revision "0.0". No build is queued in
			// that case; only the error status below is set.
			String vcversion = promotion == null ? "0.0" : promotion.getPackageVCVersion();
			DeliveryPackage deliveryPackage = transaction.getVersionedForRevision(DeliveryPackage.class, guid, vcversion);
			// Replaces the primary pack reference with the full SoftwarePack composite loaded from
			// the transaction.
			deliveryPackage.setPrimaryPackReference(
					transaction.getComposite(SoftwarePack.class, deliveryPackage.getPrimaryPack().getId()));
			boolean needsBuild = promotion != null && !promotion.isInstallersBuilt();
			if (needsBuild && !PromoteIDEPackageJob.isPromoteRunning(deliveryPackage.getId())) {
				// The timestamp suffix gives each request its own work directory. The target
				// directory is keyed by package id and version, for example
				// artifacts/promoted-packages/<id>/1.2.
				File workDirectory = new File(dataDirectory,
						"work/build/" + deliveryPackage.getId() + "-" + System.currentTimeMillis());
				File targetDirectory = new File(dataDirectory,
						"artifacts/promoted-packages/" + deliveryPackage.getId() + "/" + vcversion);
				PackageBuildPhaseJob job = new PackageBuildPhaseJob(deliveryPackage, promotion, workDirectory,
						targetDirectory, new ModelTransaction());
				// Only queues the job and sets no status on the response; the build runs later
				// through the queue service.
				PackageBuildQueueService.getInstance().addBuildPhaseJob(job);
			} else {
				// Three refusals: a running promote blocks a needed build, no promotion exists, or
				// the installers were already built.
				if (needsBuild) {
					response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"A promote for " + deliveryPackage.getBranding().getTitle() + " is running"));
				} else if (promotion == null) {
					response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"No promotion found for " + guid));
				} else {
					// getInstallersBuiltOn is read as epoch milliseconds for the Date constructor.
					response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"Installers already built on " + new Date(promotion.getInstallersBuiltOn())));
				}
			}
		} finally {
			transaction.unlock();
		}
		return response;
	}

}
