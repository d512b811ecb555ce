/*
 * Groups the per-architecture results for one pack version, keeping the architectures sorted by
 * their architecture value. Versions are ordered by their nested version value. getAllResolvedIUs
 * takes the union of IUs across architectures, and containsOS checks whether any architecture
 * targets a given OS.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution.PackageResolutionVersionArchitecture;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class PackageResolutionVersion implements Comparable<PackageResolutionVersion> {
    private final SoftwarePackVersion version;
    private final SortedSet<PackageResolutionVersionArchitecture> architectures;

    public PackageResolutionVersion(SoftwarePackVersion version,
            SortedSet<PackageResolutionVersionArchitecture> architectures) {
        this.version = version;
        this.architectures = architectures;
    }

    public SortedSet<PackageResolutionVersionArchitecture> getArchitectures() {
        return architectures;
    }

    public SoftwarePackVersion getVersion() {
        return version;
    }

    /**
     * Returns a computed list of all IUs resolved in all architectures.
     */
    public SortedSet<IInstallableUnit> getAllResolvedIUs() {
        // A new TreeSet is built on every call. An IU present in several architectures appears
        // once, and changing the result does not touch any architecture.
        SortedSet<IInstallableUnit> ius = new TreeSet<IInstallableUnit>();
        for (PackageResolutionVersionArchitecture arch : architectures) {
            ius.addAll(arch.getResolvedIUs());
        }
        return ius;
    }

    @Override
    public int compareTo(PackageResolutionVersion other) {
        if (this == other)
            return 0;
        // Two distinct objects with equal versions compare as 0, so a sorted set of resolutions
        // keeps only one of them.
        return getVersion().getVersion().compareTo(other.getVersion().getVersion());
    }

    public boolean containsOS(String os) {
        // Linear scan with case-sensitive String.equals. A null os never matches, so the method
        // returns false.
        for (PackageResolutionVersionArchitecture architecture : architectures)
            if (architecture.getArchitecture().getOS().equals(os))
                return true;

        return false;

    }
}
