/*
 * Holds the outcome of resolving one delivery package. This covers the input requirement versions,
 * the sorted resolved versions, the errors, the IU version, the per-requirement platform filters
 * and the dependency provider given at construction. Success and status depend only on the error
 * list: an empty or null list means success. The nested class records one architecture's result
 * for one version, and PackageResolutionVersion groups these by version.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponent;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Filter;

public class PackageResolution extends PackageActivityResult {
    /**
     * Null until setRequirements is called.
     */
    private Set<PackageRequirementsVersion> requirements;
    private SortedSet<PackageResolutionVersion> resolutions;
    /**
     * Starts as an empty ArrayList from the constructor. setErrors may replace it, even with null,
     * which isSuccess and getStatus both treat as no errors.
     */
    private List<IStatus> errors;
    private Version iuVersion;
    // platform filters per requirement
    private Map<IRequirement, Filter> requirementPlatformFilters;

    /**
     * Result for one architecture: the resolved IUs, the master IU, the bundled software and the
     * optional components, plus the subset of IUs to bundle. Ordering depends only on the
     * architecture, so a SortedSet of these keeps at most one entry per architecture value.
     */
    public static final class PackageResolutionVersionArchitecture implements
            Comparable<PackageResolutionVersionArchitecture> {
        private final SortedSet<IInstallableUnit> resolvedIUs;
        private final IInstallableUnit masterIU;
        private final TargetPackageArchitectures architecture;
        private final PackageRequirementsVersion requirements;
        private final SortedSet<BundledDeliveryPackageVersionSoftware> bundledSoftware;
        private final SortedMap<String, BundledDeliveryPackageComponent> optionalComponents;
        private final SortedSet<IInstallableUnit> resolvedIUsToBundle;
        /**
         * Fixed at construction and read through includesJVM.
         */
        private boolean includesJVM;

        public PackageResolutionVersionArchitecture(PackageRequirementsVersion requirements,
                TargetPackageArchitectures architecture, SortedSet<IInstallableUnit> resolvedIUs,
                IInstallableUnit masterIU, SortedSet<BundledDeliveryPackageVersionSoftware> bundledSoftware,
                SortedMap<String, BundledDeliveryPackageComponent> optionalComponents,
                SortedSet<IInstallableUnit> resolvedIUsToBundle, boolean includesJVM) {
            this.requirements = requirements;
            this.architecture = architecture;
            this.resolvedIUs = resolvedIUs;
            this.masterIU = masterIU;
            this.bundledSoftware = bundledSoftware;
            this.optionalComponents = optionalComponents;
            this.resolvedIUsToBundle = resolvedIUsToBundle;
            this.includesJVM = includesJVM;
        }

        public SortedSet<BundledDeliveryPackageVersionSoftware> getBundledSoftware() {
            return bundledSoftware;
        }

        public PackageRequirementsVersion getRequirements() {
            return requirements;
        }

        public TargetPackageArchitectures getArchitecture() {
            return architecture;
        }

        public SortedSet<IInstallableUnit> getResolvedIUs() {
            return resolvedIUs;
        }

        public IInstallableUnit getMasterIU() {
            return masterIU;
        }

        public SortedMap<String, BundledDeliveryPackageComponent> getOptionalComponents() {
            return optionalComponents;
        }

        @Override
        public int compareTo(PackageResolutionVersionArchitecture other) {
            if (this == other)
                return 0;
            // Subtracts enum ordinals. These are small and non-negative, so the subtraction cannot
            // overflow: ordinals 0 and 2 give -2, which puts the first before the second. Two
            // distinct objects with the same architecture compare as 0.
            return this.getArchitecture().ordinal() - other.getArchitecture().ordinal();
        }

        public SortedSet<IInstallableUnit> getResolvedIUsToBundle() {
            return resolvedIUsToBundle;
        }

        public boolean includesJVM() {
            return includesJVM;
        }
    }

    public PackageResolution(DeliveryPackage dp, BuildContext context,
            IPackageDependencyProvider dependencyProvider) {
        super(dp, context);
        this.dependencyProvider = dependencyProvider;
        // The error list starts empty, so a freshly built resolution reports success before any
        // resolving has run.
        this.errors = new ArrayList<IStatus>();
    }

    public Set<PackageRequirementsVersion> getRequirements() {
        return requirements;
    }

    public SortedSet<PackageResolutionVersion> getResolutions() {
        return resolutions;
    }

    public void setRequirements(Set<PackageRequirementsVersion> requirements) {
        this.requirements = requirements;
    }

    public void setResolutions(SortedSet<PackageResolutionVersion> resolutions) {
        this.resolutions = resolutions;
    }

    /**
     * Set only in the constructor; there is no setter.
     */
    private IPackageDependencyProvider dependencyProvider;

    public IPackageDependencyProvider getPackageDependencyProvider() {
        return dependencyProvider;
    }

    public void setErrors(List<IStatus> errors) {
        this.errors = errors;
    }

    public List<IStatus> getErrors() {
        return errors;
    }

    @Override
    public IStatus getStatus() {
        if (errors == null || errors.isEmpty())
            return Status.OK_STATUS;
        // Wraps each error as a child of one MultiStatus under the plugin id, with code 0 and no
        // exception. MultiStatus takes the most severe child's severity as its own.
        return new MultiStatus("com.privavik.pulse.common.delivery.installer", 0, errors
                .toArray(new IStatus[errors.size()]), "Unable to resolve Package", null);
    }

    @Override
    public boolean isSuccess() {
        // Uses the same test as getStatus, so isSuccess is true exactly when getStatus returns
        // OK_STATUS.
        if (errors == null || errors.isEmpty())
            return true;
        return false;
    }

    public void setIUVersion(Version version) {
        this.iuVersion = version;
    }

    /**
     * Null until setIUVersion is called.
     */
    public Version getIUVersion() {
        return this.iuVersion;
    }

    public Map<IRequirement, Filter> getRequirementsPlatformFilters() {
        return requirementPlatformFilters;
    }

    public void setRequirementsFilter(Map<IRequirement, Filter> requirementPlatformFilters) {
        this.requirementPlatformFilters = requirementPlatformFilters;
    }
}
