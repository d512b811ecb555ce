package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.util.Collection;
import java.util.SortedSet;

import org.osgi.framework.Version;

/**
 * Contains getters to the root model objects.
 */
public interface ServerModelRoot {

	/**
	 * Returns the users of the defined groups.
	 */
	DeliveryGroupUsers getGroupUsers();

	/**
	 * Returns a collection of all defined software packs. Note, since this call
	 * is guarding access to pack objects, the packs retrieved in this way
	 * should not be returned to callees so that no references outside of
	 * coordinated access exist.
	 */
	Collection<SoftwarePack> getAllPacks();

	/**
	 * @see ServerModelRoot#getAllPacks() note above about this method
	 * @return a pack or null if id is not known
	 */
	SoftwarePack getPackByID(String id);

	/**
	 * @see ServerModelRoot#getPackByID(String)
	 */
	SoftwarePackVersion getPackByIDVersion(String id, Version version);

	/**
	 * Returns a collection of all defined third party libraries. Note, since
	 * this call is guarding access to library objects, the libraries retrieved
	 * in this way should not be returned to callees so that no references
	 * outside of coordinated access exist.
	 */
	Collection<ThirdPartyLibrary> getAllThirdPartyLibraries();

	/**
	 * @see ServerModelRoot#getAllThirdPartyLibraries() note above about this method
	 * @return the library object or null
	 */
	ThirdPartyLibrary getThirdPartyLibraryByID(String id);

	/**
	 * @see ServerModelRoot#getThirdPartyLibraryByID(String)
	 */
	ThirdPartyLibraryVersion getThirdPartyLibraryByIDVersion(String id,
			Version version);

	/**
	 * Returns a collection of all defined groups. Note, since this call is
	 * guarding access to group objects, the groups retrieved in this way should
	 * not be returned to callees so that no references outside of coordinated
	 * access exist.
	 */
	Collection<DeliveryGroup> getAllGroups();

	/**
	 * @see ServerModelRoot#getAllGroups() note above about this method
	 * @return the group or null
	 */
	DeliveryGroup getGroupByID(String id);

	/**
	 * Returns a collection of all defined packages. Note, since this call is
	 * guarding access to package objects, the packages retrieved in this way
	 * should not be returned to callees so that no references outside of
	 * coordinated access exist.
	 */
	Collection<DeliveryPackage> getAllPackages();

	/**
	 * @see ServerModelRoot#getAllPackages() note above about this method
	 * @return the package or null if id is not known
	 */
	DeliveryPackage getPackageByID(String id);

	/**
	 * @see ServerModelRoot#getAllPackages() note above about this method
	 * @param id
	 *            package id for which a specific revision is returned
	 * @param revision
	 *            revision header of the package
	 * @return package of the specific revision or null if unknown
	 */
	DeliveryPackage getPackageByIDForRevision(String id, String revision);

	/**
	 * @see ServerModelRoot#getAllPackages() note above about this method
	 * @param id
	 *            The common pack id across all packagings
	 * @return collection of all packagings based on the same pack id
	 */
	Collection<DeliveryPackage> getPackagesByPackID(String id);
	
	/**
	 * @see ServerModelRoot#getAllPackages() note above about this method
	 * @param mainPackID
	 *            id of the package whose promotions are returned
	 * @return sorted collection of promotions history
	 */
	SortedSet<PackagePromotion> getPromotionsForPackageID(String mainPackID);

	/**
	 * Returns a collection of all defined package installers. Note, since this
	 * call is guarding access to package installer objects, the installers
	 * retrieved in this way should not be returned to callees so that no
	 * references outside of coordinated access exist.
	 */
	Collection<AvailableInstallersDescription> getAllPackageInstallers();

	/**
	 * @see ServerModelRoot#getAllPackageInstallers() note above about this
	 *      method
	 * @return the installer descriptor or null
	 */
	AvailableInstallersDescription getPackageInstallerByID(String id);

	/**
	 * Returns the server runtime configuration. Note, since this call is
	 * guarding access to runtime objects, the runtime retrieved in this way
	 * should not be returned to callees so that no references outside of
	 * coordinated access exist.
	 */
	ServerRuntime getServerRuntime();

	/**
	 * Schedules a scan of the requested paths for model changes which have not
	 * been seen yet by the server.
	 */
	void scheduleScanForChanges(ScanForChangesRequest request);
}
