/*
 * Bundles what is known about one pack version before resolution: its requirements, repository
 * locations, metric entities, public repositories, software descriptors and sources. Values are
 * stored as passed, and the getters return the same references, so a caller that changes a
 * returned collection changes this object too. Only the repository array and the sources can be
 * replaced after construction.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSources;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageMetricEntity;
import com.privavik.pulse.installer.model.delivery.PublicRepository;

import java.util.Set;
import java.util.SortedSet;

public final class PackageRequirementsVersion {
    private final PackageRequirements requires;
    /**
     * Not final because addURI replaces it with a longer copy. An array obtained from getURIs
     * before that call does not see the added entry.
     */
    private RepositoryURI[] uris;
    private final SoftwarePackVersion version;
    private final SortedSet<BundledDeliveryPackageMetricEntity> metricEntities;
    private final SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities;
    /**
     * Not final, but nothing here reassigns it after the constructor.
     */
    private Set<PublicRepository> publicRepos;
    private Set<SoftwarePackVersion> auxilliaryPacks;
    private Set<ISoftwareDescription> softwareDescriptors;
    private PackageSources sources;

    public PackageRequirementsVersion(SoftwarePackVersion version,
            Set<SoftwarePackVersion> auxilliaryPacks, PackageRequirements requires, RepositoryURI[] uris,
            SortedSet<BundledDeliveryPackageMetricEntity> metricEntities,
            SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities,
            Set<PublicRepository> publicRepos, Set<ISoftwareDescription> softwareDescriptors,
            PackageSources sources) {
        this.version = version;
        this.auxilliaryPacks = auxilliaryPacks;
        this.requires = requires;
        this.uris = uris;
        this.metricEntities = metricEntities;
        this.optionalMetricEntities = optionalMetricEntities;
        this.publicRepos = publicRepos;
        this.softwareDescriptors = softwareDescriptors;
        this.sources = sources;
    }

    public SoftwarePackVersion getVersion() {
        return version;
    }

    public Set<ISoftwareDescription> getSoftwareDescriptors() {
        return softwareDescriptors;
    }

    public Set<SoftwarePackVersion> getAuxilliaryVersions() {
        return auxilliaryPacks;
    }

    public PackageRequirements getRequirements() {
        return requires;
    }

    public RepositoryURI[] getURIs() {
        return uris;
    }

    /**
     * Metric IDs that may be collected for the DP.
     */
    public SortedSet<BundledDeliveryPackageMetricEntity> getMetricEntities() {
        return metricEntities;
    }

    /**
     * A separate set from getMetricEntities, passed in and returned unchanged.
     */
    public SortedSet<BundledDeliveryPackageMetricEntity> getOptionalMetricEntities() {
        return optionalMetricEntities;
    }

    public Set<PublicRepository> getPublicRepos() {
        return publicRepos;
    }

    public void setSources(PackageSources sources) {
        this.sources = sources;
    }

    public PackageSources getSources() {
        return sources;
    }

    public void addURI(RepositoryURI uri) {
        // uris must be non-null. Each call grows the array by exactly one slot and keeps the order
        // of existing entries: with two entries, the new array holds three, and the added URI is
        // last.
        RepositoryURI[] newValue = new RepositoryURI[uris.length + 1];
        System.arraycopy(uris, 0, newValue, 0, uris.length);
        newValue[newValue.length - 1] = uri;
        uris = newValue;
    }
}
