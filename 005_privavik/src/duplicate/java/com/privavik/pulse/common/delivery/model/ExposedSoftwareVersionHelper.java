package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExcludeIf;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.IncludeIf;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.Visibility;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * The primary purpose of this class is to handle the filtering of versions that
 * exposed software has if deployed on a particular version of a pack.
 */
public class ExposedSoftwareVersionHelper {
    /**
     * Created on first need and then reused, so every call that finds no eclipse-discovery version
     * returns this same instance.
     */
    private static SoftwarePackVersion placeholderEclipse;

    /**
     * 
     * @param incExposedSoftware
     * @param packProvider
     * @param packVersions
     *            The restricted set of versions
     * @param dp
     * @return
     */
    public static SortedSet<Version> getExposedSoftwareVersions(
            DeliveryPackageIncludeExposedSoftware incExposedSoftware, IPackageDependencyProvider packProvider,
            SortedSet<SoftwarePackVersion> packVersions, DeliveryPackage dp) {
        // restrict by the eclipse version of the package
        SoftwarePackVersion restrictedEclipse = getRestrictedEclipseVersion(dp, packProvider);

        // getRestrictedEclipseVersion returns null only when dp is null. With a package, the
        // overload below always takes its versionToLookAt branch; without one, every visible root
        // is collected.
        return getExposedSoftwareVersions(incExposedSoftware, packProvider,
                packVersions, dp, restrictedEclipse);
    }

    /**
     * Gets the exposed software versions. This handles borderline conditions
     * such as when the parameter versionToLookAt is null. In that case either
     * the DeliveryPackage should be provided to find the appropriate versions
     * using its secondary packs or there is no information in which case only
     * the versions of the visible roots are added.
     * 
     * If versionToLookAt is not null then it is used to check the visibility
     * of the exposed software.
     * 
     * Version.emptyVersion is always added to the result.
     * 
     * @param incExposedSoftware
     * @param packProvider
     * @param packVersions
     *            A restricted set of versions
     * @param dp
     *            A DeliveryPackage that can be used to obtain the appropriate
     *            secondary pack versions
     * @param versionToLookAt
     *            The software version to examine closely when examining
     *            exposed software version
     * @return
     */
    public static SortedSet<Version> getExposedSoftwareVersions(
            DeliveryPackageIncludeExposedSoftware incExposedSoftware,
            IPackageDependencyProvider packProvider,
            SortedSet<SoftwarePackVersion> packVersions, DeliveryPackage dp,
            SoftwarePackVersion versionToLookAt) {
        // A TreeSet keeps the result ascending and merges a root version reached through several
        // pack versions or visibilities.
        SortedSet<Version> versions = new TreeSet<Version>();
        for (SoftwarePackVersion softwareVersion : packVersions) {
            // The lookup goes by software id only. Pack versions that do not carry this exposed
            // software add nothing.
            ExposedSoftwareReference ref = new ExposedSoftwareReference();
            ref.setSoftwareId(incExposedSoftware.getId());
            ExposedSoftware exposedSoftware = softwareVersion
                    .getExposedSoftwareByReference(ref);
            if (exposedSoftware == null) {
                continue;
            }
            
            boolean wasComputedProperly = false;
            if (versionToLookAt != null) {
                wasComputedProperly = true;
                // the versionToLookAt has everything required to compute it
                processSoftwarePack(versionToLookAt, versions, exposedSoftware);
            } else {
                if (dp == null) {
                    // no pack versions, nothing to check against!
                    processSoftwarePack(null, versions, exposedSoftware);
                    wasComputedProperly = true;
                } else {
                    // If the secondary packs resolve to null, this pack version contributes
                    // nothing.
                    SortedSet<DeliveryPackageReferencedPack> secondaryPacks = getSecondaryPacks(
                            dp, packProvider);
                    if (secondaryPacks != null) {
                        wasComputedProperly = true;
                        processSecondaryPacks(packProvider, dp, versions,
                                exposedSoftware);
                    }
                }
            }
            
            if (!wasComputedProperly) {
                Logger.getLogger(ExposedSoftwareVersionHelper.class.getName()).warning(
                        "Can not find versions for software " + incExposedSoftware.getId());
            }
        }

        // always add the empty version
        versions.add(Version.emptyVersion);

        // Never empty, since it holds at least Version.emptyVersion.
        return versions;
    }

    /**
     * Adds the root versions visible on the newest recorded version of each secondary pack.
     */
    private static void processSecondaryPacks(
            IPackageDependencyProvider packProvider,
            DeliveryPackage deliveryPackage, SortedSet<Version> versions,
            ExposedSoftware exposedSoftware) {
        for (DeliveryPackageReferencedPack packRef : getSecondaryPacks(
                deliveryPackage, packProvider)) {
            VersionRange range = VersionRange.emptyRange;
            SortedSet<IDValue> vers = packRef.getVersions().getVersions();
            if (vers == null || vers.isEmpty()) {
                Logger.getLogger(ExposedSoftwareVersionHelper.class.getName()).warning(
                        "Can not find Versinos for " + exposedSoftware.getName());
                // An empty or missing version set skips only this secondary pack; packs after it
                // are still examined.
                continue;
            }

            // The last entry of the sorted set is taken. For a last id of "3.6.2" the range
            // becomes [3.6.2, 3.6.2], an exact match.
            Version packVer = new Version(vers.last().getId());
            // An empty version keeps VersionRange.emptyRange as the range.
            if (!packVer.equals(Version.emptyVersion)) {
                range = new VersionRange(packVer, true, packVer, true);
            }
            SoftwarePackVersion packVersion = packProvider.getPackVersion(
                    packRef.getId(), range);

            processSoftwarePack(packVersion, versions, exposedSoftware);
        }
    }

    /**
     * Adds to exposedSoftwareVersions the versions of the installable roots whose visibility
     * applies to packVersion. A null packVersion skips every check, but a visibility still needs a
     * non-null include list to count.
     */
    private static void processSoftwarePack(SoftwarePackVersion packVersion,
            SortedSet<Version> exposedSoftwareVersions,
            ExposedSoftware exposedSoftware) {

        // Check each visibility item against soft. dep
        if (exposedSoftware.getVisibilities() == null) {
            return;
        }

        for (Visibility visibility : exposedSoftware.getVisibilities()) {
            // No include ifs, nothing to check
            if (visibility.getIncludeIfs() == null) {
                continue;
            }

            includeIf: for (IncludeIf incIf : visibility.getIncludeIfs()) {
                // if there is no version, every root of the visibility counts
                if (packVersion == null) {
                    String rootId = visibility.getRootId();
                    for (InstallableRoot root : exposedSoftware
                            .getInstallableRoots()) {
                        if (rootId.equals(root.getId())) {
                            exposedSoftwareVersions.add(root.getVersion());
                        }
                    }
                    // Visibility roots are added once per IncludeIf, and the set absorbs the
                    // repeats.
                    continue;
                }

                // Exclusions are tested before the include range, and against packVersion's own
                // family and id, not the IncludeIf's pack.
                if (incIf.getExcludeIfs() != null) {
                    // Excluded?
                    for (ExcludeIf excIf : incIf.getExcludeIfs()) {
                        if (isExcludedByFamily(packVersion.getFamily(), excIf)
                                || isExcluded(packVersion.getVersion(),
                                        packVersion.getId(), excIf)) {
                            // Skips only this IncludeIf. A later IncludeIf of the same visibility
                            // may still include the root.
                            continue includeIf;
                        }
                    }
                }

                // The added version is the root's own version, not packVersion's.
                if (packVersion.getId().equals(incIf.getPackId())
                        && (incIf.getVersionRange().isIncluded(packVersion
                                .getVersion()))) {
                    // included!!! get version of the root to which
                    // this maps
                    String rootId = visibility.getRootId();
                    for (InstallableRoot root : exposedSoftware
                            .getInstallableRoots()) {
                        if (rootId.equals(root.getId())) {
                            exposedSoftwareVersions.add(root.getVersion());
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing family on either side never excludes.
     */
    public static boolean isExcludedByFamily(String family, ExcludeIf excIf) {
        if (family == null || excIf.getFamily() == null) {
            return false;
        }

        return excIf.getFamily().equals(family);
    }

    public static boolean isExcluded(Version version, String softwarePackId,
            ExcludeIf excIf) {
        // An ExcludeIf without a pack never excludes by version, whatever its range.
        if (excIf.getPackId() == null) {
            return false;
        }

        if (excIf.getPackId().equals(softwarePackId)) {
            if (excIf.getVersionRange().isIncluded(version)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null only for a null dp. Otherwise it returns the best eclipse-discovery version or
     * the shared placeholder.
     */
    public static SoftwarePackVersion getRestrictedEclipseVersion(
            DeliveryPackage dp, IPackageDependencyProvider packProvider) {
        // for the purposes of computing exposed software we are interested
        // in the installable roots of the best possible eclipse!
        SoftwarePackVersion restrictedEclipse = null;

        if (dp == null) {
            return null;
        }

        restrictedEclipse = determineBestVersionOf(
                "eclipse-discovery", dp, packProvider);

        // If no best eclipse - there was no eclipse in the system, then lets
        // use a fake
        // 1.0 version just for the viewing pleasure of the delivery package.
        if (restrictedEclipse == null) {
            if (placeholderEclipse == null) {
                placeholderEclipse = new SoftwarePackVersion();
                placeholderEclipse
                        .setId("eclipse-discovery");
                placeholderEclipse.setVersion(new Version(
                        "1.0.0.notavailable"));
                SoftwarePackVersionBranding brand = new SoftwarePackVersionBranding();
                brand.setTitle("Eclipse Discovery");
                brand.setVersion("1.0.0 Not Available in System");
                placeholderEclipse.setBranding(brand);
            }

            restrictedEclipse = placeholderEclipse;
        }

        return restrictedEclipse;
    }

    /**
     * Requires a non-null dp whose primary pack has versions. A matching secondary pack overrides
     * the primary requirement. With neither, restrictedTo stays null when passed to the provider.
     */
    public static SoftwarePackVersion determineBestVersionOf(
            String softwarePackId, DeliveryPackage dp,
            IPackageDependencyProvider packProvider) {
        // the range comes from the requirements of the primary pack version,
        // overridden by a matching secondary pack

        SoftwarePackVersion restrictingVersion = primaryPack(dp, packProvider);

        // No requirements, it's just whatever is logically last!
        VersionRange restrictedTo = null;
        if (restrictingVersion.getRequirements() != null
                && restrictingVersion.getRequirements().getPacks() != null) {
            for (SoftwarePackDependency dep : restrictingVersion
                    .getRequirements().getPacks()) {
                if (dep.getId().equals(softwarePackId)) {
                    restrictedTo = dep.getRange();
                    break;
                }
            }
        }

        SortedSet<DeliveryPackageReferencedPack> secondaryPacks = getSecondaryPacks(
                dp, packProvider);
        if (secondaryPacks != null) {
            // Only the first secondary pack with this id and at least one version counts.
            for (DeliveryPackageReferencedPack pack : secondaryPacks) {
                if (pack.getId().equals(softwarePackId)
                        && pack.getVersions() != null
                        && pack.getVersions().getVersions() != null
                        && !pack.getVersions().getVersions().isEmpty()) {
                    // range from the first to the last referenced version
                    restrictedTo = new VersionRange(Version
                            .parseVersion(pack.getVersions().getVersions()
                                    .first().getId()), true, Version
                            .parseVersion(pack.getVersions().getVersions()
                                    .last().getId()), true);
                    break;
                }
            }
        }

        return packProvider.getPackVersion(softwarePackId, restrictedTo);
    }

    /**
     * For a secondary package, the principal package's secondary packs are used when the provider
     * finds one; otherwise dp's own are used. dp must not be null, and the result may be null.
     */
    private static SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks(
            DeliveryPackage dp, IPackageDependencyProvider packProvider) {
        SortedSet<DeliveryPackageReferencedPack> secondaryPacks = dp
                .getSecondaryPacks();
        if (dp.isSecondaryPackage()) {
            DeliveryPackage realDpToUse = packProvider
                    .getPrincipalPackageFor(dp);
            if (realDpToUse != null) {
                secondaryPacks = realDpToUse.getSecondaryPacks();
            }
        }
        return secondaryPacks;
    }

    /**
     * Picks the primary pack version equal to the first recorded version of dp's primary pack. It
     * falls back to the pack's last version when nothing matches or no versions are recorded.
     */
    public static SoftwarePackVersion primaryPack(DeliveryPackage dp,
            IPackageDependencyProvider packProvider) {
        SoftwarePackVersion restrictingVersion = null;
        SoftwarePack primaryPack = dp.getPrimaryPackReference();

        // this could have a primary pack that needs to come
        // from a PP
        if (dp.isSecondaryPackage()) {
            DeliveryPackage realDpToUse = packProvider
                    .getPrincipalPackageFor(dp);
            if (realDpToUse != null) {
                primaryPack = realDpToUse.getPrimaryPackReference();
            }
        }

        for (SoftwarePackVersion version : primaryPack.getVersions()) {
            // The records are read from dp itself, even when the version list comes from the
            // principal package.
            DeliveryPackagePackVersions packRecords = dp.getPrimaryPack()
                    .getVersions();
            if (packRecords == null || packRecords.getVersions() == null
                    || packRecords.getVersions().isEmpty()) {
                continue;
            }

            IDValue firstValue = packRecords.getVersions().first();
            // A record without an id is skipped, as is a pack version whose version differs.
            if (firstValue.getId() != null) {
                Version packRecordVersion = Version.parseVersion(firstValue
                        .getId());

                if (packRecordVersion.equals(version.getVersion())) {
                    // This is it!
                    restrictingVersion = version;
                    break;
                }
            }
        }

        if (restrictingVersion == null) {
            restrictingVersion = primaryPack.getVersions().last();
        }
        return restrictingVersion;
    }
}
