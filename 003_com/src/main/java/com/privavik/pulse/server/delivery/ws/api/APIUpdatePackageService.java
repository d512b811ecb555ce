/*
 * Handles an admin API request that moves one delivery package to a new pack version and/or
 * third-party library version, then commits the edited package. invokeAuthenticated finds the
 * package by GUID in the model cache and resolves the requested versions through one
 * ModelTransaction. For the pack it edits the primary pack, then the last secondary pack, then
 * included software, and each later step runs only if no earlier one changed anything. The library
 * step always runs and edits matching included IUs. If anything changed, commitPackage marshals
 * the package and hands it to a CommitService through the inner stream provider; otherwise an OK
 * status says no update was needed.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.delegation.AdvancedTeamDelegationHelper;
import com.privavik.pulse.server.delivery.ws.metavc.CommitService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;
import com.privavik.pulse.server.delivery.ws.promote.PackagePromoteDependencyProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class APIUpdatePackageService extends
		AuthenticatedAdminWebService<APIUpdatePackageRequest, APIUpdatePackageResponse> {

	private static final long serialVersionUID = -8397577356773574787L;

	public APIUpdatePackageService() {
		super(APIUpdatePackageRequest.class);
	}

	/**
	 * Access is judged against the key's API-usage restriction type, with the request passed along
	 * for the check.
	 */
	@Override
	protected ClientAuthorization getAuthorization(
			APIUpdatePackageRequest request, AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
	}

	@Override
	protected APIUpdatePackageResponse invokeAuthenticated(
			APIUpdatePackageRequest request) throws Exception {
		APIUpdatePackageResponse response = new APIUpdatePackageResponse();
		String guid = request.getGuid();
		// A missing GUID is reported as an error status in the response rather than thrown, and no
		// transaction is opened yet.
		if(guid == null) {
			response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "The GUID of the package must be specified"));
			return response;
		}
		// Every read below goes through this transaction, and the finally block unlocks it on
		// every exit, including the early error returns.
		ModelTransaction transaction = new ModelTransaction();
		try {
			DeliveryPackage dp = ModelCache.getInstance().getPackageByID(guid);
			if(dp == null) {
				response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Unable to find package with GIUD " + guid));
				return response;
			}
			// Rebinds the package's primary pack reference to the composite loaded through this
			// transaction, looked up by the id of the current primary pack.
			dp.setPrimaryPackReference(transaction.getComposite(SoftwarePack.class, AdvancedTeamDelegationHelper.getPrimaryPack(dp).getId()));
			DeliveryLog.io().log(Level.INFO, "Updating package " + dp.getBranding().getTitle());
			boolean changed = false;
			String packID = request.getPackID();
			// The request string is parsed here, so a pack version of "1.2" becomes 1.2.0 and the
			// lookup key on the next line becomes packID + "/v1.2.0".
			Version packVersion = Version.parseVersion(request.getPackVersion());
			if(packID != null && packVersion != null) {
				SoftwarePackVersion updatedPackVersion = transaction.getImmutable(SoftwarePackVersion.class, packID + "/v" + packVersion);
				if(updatedPackVersion == null) {
					response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Software Pack {0} version {1} is not installed on Delivery Hub", packID, packVersion)));
					return response;
				}
				DeliveryPackageReferencedPack primaryPack = AdvancedTeamDelegationHelper.getPrimaryPack(dp);
				// The primary pack is touched only when the resolved pack version's id equals the
				// primary pack's id.
				if(updatedPackVersion.getId().equals(primaryPack.getId())) {
					if(primaryPack.getVersions()==null) {
						primaryPack.setVersions(new DeliveryPackagePackVersions());
					}
					// The version set is replaced, not appended to, whenever it is absent, empty,
					// or its last entry differs from the requested version; if the last entry
					// already matches, nothing changes.
					if(primaryPack.getVersions().getVersions()==null || primaryPack.getVersions().getVersions().isEmpty() || !primaryPack.getVersions().getVersions().last().getId().equals(packVersion)) {
						SortedSet<IDValue> updatedVersionSet = new TreeSet<IDValue>();
						// The stored IDValue holds the raw request string, not the parsed Version,
						// so "1.2" is kept as written.
						updatedVersionSet.add(new IDValue(request.getPackVersion()));
						primaryPack.getVersions().setVersions(updatedVersionSet);
						changed = true;
					}
				}
				// Only the last secondary pack in sort order is considered, and only when the
				// primary pack was not changed and the primary pack's id is not "on-demand".
				SortedSet<DeliveryPackageReferencedPack> spPacks = AdvancedTeamDelegationHelper.getSecondaryPacks(dp,transaction);
				if(spPacks != null) {
					DeliveryPackageReferencedPack spPack = spPacks.last();
					if(!changed && spPack != null) {
						if(spPack.getId().equals(packID) && !"on-demand".equals(primaryPack.getId())) {
							if(!spPack.getVersions().getVersions().last().getId().equals(packVersion)) {
								SortedSet<IDValue> updatedVersionSet = new TreeSet<IDValue>();
								updatedVersionSet.add(new IDValue(request.getPackVersion()));
								spPack.getVersions().setVersions(updatedVersionSet);
								changed = true;
							}
						}
					}
				}
				// Every included software entry that references packID is visited, so several can
				// change; a null from calculateIncludedSoftwareVersion leaves that entry as it is.
				SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware = dp.getIncludedSoftware();
				if(!changed && includedSoftware != null && !includedSoftware.isEmpty()) {
					for(DeliveryPackageIncludeExposedSoftware dpies : includedSoftware) {
						if(dpies.getReference().equals(packID)) {
							Version resultVersion = calculateIncludedSoftwareVersion(dpies, updatedPackVersion, dp);
							if(resultVersion != null) {
								dpies.setVersion(resultVersion);
								changed = true;
							}
						}
					}
				}
			}
			// The library step runs whether or not the pack step changed anything, so one request
			// can update both.
			String libraryID = request.getLibraryID();
			Version libraryVersion = Version.parseVersion(request.getLibraryVersion());
			if(libraryID != null && libraryVersion != null) {
				// Library keys have no "v" before the version, unlike pack keys, e.g. libraryID +
				// "/1.0.0".
				ThirdPartyLibraryVersion updatedLibVersion = transaction.getImmutable(ThirdPartyLibraryVersion.class, libraryID + "/" + libraryVersion); 
				if(updatedLibVersion == null) {
					// Fall back to matching the library by its title
					Collection<ThirdPartyLibraryVersion> tplvs = transaction.getAllImmutable(ThirdPartyLibraryVersion.class);
					// Takes the first library version whose title equals libraryID and whose
					// version equals the parsed version.
					for(ThirdPartyLibraryVersion tplv : tplvs) {
						if(tplv.getTitle().equals(libraryID) && tplv.getVersion().equals(libraryVersion)) {
							updatedLibVersion = tplv;
							break;
						}
					}
				}
				if(updatedLibVersion == null) {
					response.setStatus(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", MessageFormat.format("Third Party Library {0} version {1} is not installed on Delivery Hub", libraryID, libraryVersion)));
					return response;
				}
				SortedSet<DeliveryPackageIncludeExposedIU> includedIUs = dp.getIncludedIUs(); 
				if(includedIUs != null && !includedIUs.isEmpty()) {
					for(DeliveryPackageIncludeExposedIU ii : includedIUs) {
						// Every IU that comes from a library, references the resolved library
						// version's id and holds a different version is moved to the requested
						// one.
						if(ii.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY && ii.getReference().equals(updatedLibVersion.getId()) && !ii.getVersion().equals(libraryVersion)) {
							ii.setVersion(libraryVersion);
							changed = true;
						}
					}
				}
			}
			IStatus status;
			// A commit failure comes back as an error status from commitPackage, not as an
			// exception.
			if(changed) {
				status = commitPackage(request, dp);
			} else {
				DeliveryLog.io().log(Level.INFO, "Package " + dp.getBranding().getTitle() + " does not need to be updated");
				status = new Status(IStatus.OK, "com.privavik.pulse.server.delivery.api", "Package " + dp.getBranding().getTitle() + " does not need to be updated");
			}
			response.setStatus(status);
			return response;
		} finally {
			transaction.unlock();
		}
	}

	/**
	 * Returns the highest version that the helper computes for the included software, or null when
	 * the pack version does not expose software with that id, when the helper yields nothing, or
	 * when the highest equals the current one. For example, a current 1.0.0 with computed {1.0.0,
	 * 1.1.0} gives 1.1.0, while computed {1.0.0} gives null. It opens its own transaction,
	 * separate from the caller's, and always unlocks it.
	 */
	private Version calculateIncludedSoftwareVersion(
			DeliveryPackageIncludeExposedSoftware dpies,
			SoftwarePackVersion spv, DeliveryPackage dp) {
		if(spv.getExposedSoftwareByID(dpies.getId()) == null) {
			return null;
		}
		// Raw set whose only member is the requested pack version, passed to the helper as the
		// candidate pack versions.
		SortedSet packVersions = new TreeSet();
		packVersions.add(spv);
		ModelTransaction versionTransaction = new ModelTransaction();
		SortedSet<Version> currentVersions;
		try {
			currentVersions = ExposedSoftwareVersionHelper.getExposedSoftwareVersions(dpies, new PackagePromoteDependencyProvider(versionTransaction), packVersions, dp);
		} finally {
			versionTransaction.unlock();
		}
		if(currentVersions == null || currentVersions.isEmpty()) {
			return null;
		}
		Version newVersion = currentVersions.last();
		if(!newVersion.equals(dpies.getVersion())) {
			return newVersion;
		}
		return null;
	}

	/**
	 * Marshals the package to bytes and commits it as user "system", with the request message as
	 * the comment, current version "0.0.0" and directory metavc/packages/<guid>. Any exception is
	 * logged and turned into an error status that names the GUID, so the caller always gets a
	 * status.
	 */
	private IStatus commitPackage(APIUpdatePackageRequest request,
			DeliveryPackage dp) {
		try {
			CommitService cs = new CommitService(true, true);
			byte[] one = DeliveryMarshaller.getInstance().marshalToByteArray(dp);
			CommitRequest cReq = new CommitRequest();
			cReq.setAuthentication(new AuthenticationKey());
			cReq.getAuthentication().setUser("system");
			cReq.setComment(request.getMessage());
			cReq.setCurrentVersion("0.0.0");
			cReq.setDirectoryPath("metavc/packages/"+request.getGuid());
			cReq.setStreamProvider(new DeliveryPackageStreamProvider(one, dp.getId()));
			cs.invokeAuthenticated(cReq);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not update package from api request", e);
			return new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.api", "Error commiting the package " + request.getGuid(), e);
		}
		DeliveryLog.io().log(Level.INFO, "Package " + dp.getBranding().getTitle() + " updated correctly");
		return Status.OK_STATUS;
	}
	
	/**
	 * Exposes the marshalled package as one stream named metavc/packages/<package id>/package.xml.
	 * Each lookup of that name gets a new ByteArrayInputStream over the same array, and any other
	 * name yields null.
	 */
	private final class DeliveryPackageStreamProvider implements IBinaryStreamProvider {

		private final byte[] contents;
		private final String entryName;
		
		private DeliveryPackageStreamProvider(byte[] contents, String id) {
			super();
			this.contents = contents;
			this.entryName = "metavc/packages/"+id+"/package.xml";
		}

		public Set<String> getStreamNames() {
			HashSet<String> nm = new HashSet<String>();
			nm.add(entryName);
			return nm;
		}

		public InputStream getStreamByName(String name) throws IOException {
			if(entryName.equals(name)) {
				return new ByteArrayInputStream(contents);
			}
			return null;
		}
		
	}

}
