/*
 * Contract for the lookups a delivery-package dependency model draws on: pack and third-party
 * library versions matched by id and version range, per-library policies, marketplaces and
 * promotions, plus the server runtime and ways to add to a package's bundled form and runtime
 * configuration. Policy, marketplace and promotion lookups come in pairs keyed either by a library
 * id or by a PackageSourceVersion, so callers can ask at either level. Decorators are registered
 * through addDependencyDecorator; what an implementation does with them is not fixed here.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageArgument;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSourceVersion;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public interface IPackageDependencyProvider {

    /**
     * Looks up a pack version by pack id within the given range, the same id-plus-VersionRange
     * pair that an IncludeIf carries.
     */
    SoftwarePackVersion getPackVersion(String packId, VersionRange versionRange);

    ThirdPartyLibraryVersion getThirdPartyLibraryVersion(String libraryId, VersionRange versionRange);
    
    AccessPolicy getAccessPolicy(String libraryId);
    
    AccessPolicy getAccessPolicy(PackageSourceVersion libraryVersion);

    SecurityPolicy getSecurityPolicy(String libraryId);

    SecurityPolicy getSecurityPolicy(PackageSourceVersion libraryVersion);
    
    EnvironmentalPolicy getEnvironmentalPolicy(String libraryId);

    EnvironmentalPolicy getEnvironmentalPolicy(PackageSourceVersion libraryVersion);

    SoftwarePackVersion getPackVersionForExposedSoftware(String namespace, String id, Version version);

    ThirdPartyLibrarySoftware getThirdPartyLibrarySoftware(String libraryId);

    Version getPackageVersion(DeliveryPackage deliveryPackage);

    void addDependencyDecorator(IPackageDependencyDecorator packageDependencyDecorator);

    Marketplace getMarketplace(String libraryId);

    Marketplace getMarketplace(PackageSourceVersion libraryVersion);

    PackagePromotion getLatestPackagePromotion(DeliveryPackage deliveryPackage);

    PackagePromotion getPackagePromotion(PackageSourceVersion libraryVersion);
    
    SortedSet<PackagePromotion> getPackagePromotions(DeliveryPackage deliveryPackage);

    ServerRuntime getServerRuntime();

    Collection<String> getAllGroupIDs();

    String getRuntimeVersion();

    /**
     * The bundled package is passed in for the implementation to fill from the delivery package,
     * since the method returns nothing.
     */
    void contributeToBundleDeliveryPackage(DeliveryPackage deliveryPackage, BundledDeliveryPackage bundledDeliveryPackage);

    /**
     * The three collections are passed in to be added to, as there is no return value; explicit
     * arguments and default arguments are kept in separate lists.
     */
    void contributeToPackageRuntimeConfiguration(DeliveryPackage deliveryPackage, List<DeliveryPackageArgument> arguments, List<DeliveryPackageArgument> defaultArguments,
            SortedSet<DeliveryPackageProperty> properties);

    DeliveryPackage getPrincipalPackageFor(DeliveryPackage deliveryPackage);

    String getEquivalentServerURL();
}
