/*
 * Collects the p2 requirements a package must meet, in three groups: base requirements added one
 * at a time, requirements registered per component id, and a separate set for the primary pack.
 * The two loosen methods rebuild the base and component sets with wider version ranges. Each
 * loosen call swaps in a new set object, so callers should read the sets after loosening.
 * getRequirementsForResolution merges the base and component requirements, and the primary-pack
 * set stays out of that merge.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;

public class PackageRequirements {
    /**
     * Base requirements. Both loosen methods replace this set rather than change it, so a set
     * returned earlier by getRequirementsForBasePackage does not see later loosening.
     */
    private Set<IRequirement> required = new HashSet<IRequirement>();
    /**
     * Union of every requirement passed to setComponentRequirements. It only grows, so a second
     * call for the same id leaves the first call's requirements here as well.
     */
    private Set<IRequirement> componentRequired = new HashSet<IRequirement>();
    /**
     * Keyed by component id in a TreeMap, so iteration runs in id order.
     */
    private SortedMap<String, ExpandedComponentRequirements> componentRequirements = new TreeMap<String, ExpandedComponentRequirements>();
    private Collection<IRequirement> requirementsForPrimaryPack = new HashSet<IRequirement>();

    public void add(IRequirement variant) {
        required.add(variant);
    }

    public void loosenRequirementVersionRanges() {
        required = loosenRequirementVersionRanges(required);
        componentRequired = loosenRequirementVersionRanges(componentRequired);
    }

    private Set<IRequirement> loosenRequirementVersionRanges(Set<IRequirement> requirements) {
        Set<IRequirement> loosened = new HashSet<IRequirement>();
        for (IRequirement req : requirements) {
            // Every element must be an IRequiredCapability. Any other IRequirement kind throws
            // ClassCastException here and aborts the whole pass.
            IRequiredCapability required = (IRequiredCapability) req;
            // Keeps the namespace, name and filter, but replaces the range with
            // VersionRange.emptyRange and sets optional and multiple to false.
            loosened.add(MetadataFactory.createRequirement(required.getNamespace(), required.getName(),
                    VersionRange.emptyRange, required.getFilter(), false, false));
        }
        return loosened;
    }

    public void loosenRequirementsForOnDemand() {
        Set<IRequirement> looseRequirements = new HashSet<IRequirement>();
        for (IRequirement requirement : required) {
            IRequiredCapability required = (IRequiredCapability) requirement;

            IRequirement normalized = null;
            // Only the base set is touched here; componentRequired keeps its ranges. Requirements
            // named with the ondemand or client delivery prefixes, or the platform feature group,
            // are kept as they are, and so is any real range whose minimum differs from its
            // maximum. An exact pin is opened upward: [1.2.0,1.2.0] becomes [1.2.0,MAX_VERSION],
            // while [1.0.0,2.0.0) is unchanged.
            if (required.getName().startsWith("ondemand.")
                    || required.getName().equals("org.eclipse.platform.feature.group")
                    || required.getName().startsWith("com.privavik.pulse.client.delivery")) {
                //special features and groups keep this requirement as is
                normalized = required;
            } else if (!required.getRange().getMinimum().equals(required.getRange().getMaximum())) {
                //for any other constraint that requires a range, just use it
                normalized = required;
            } else {
                //for any constraint on the exact component/feature, allow the version to go beyond that
                normalized = MetadataFactory.createRequirement(required.getNamespace(), required.getName(),
                        new VersionRange(required.getRange().getMinimum(), true, Version.MAX_VERSION, true),
                        required.getFilter(), false, false);
            }
            looseRequirements.add(normalized);
        }
        this.required = looseRequirements;
    }

    public Set<IRequirement> getRequirementsForBasePackage() {
        return required;
    }

    public Set<IRequirement> getRequirementsForResolution() {
        // Returns a fresh copy, so changes to it reach neither stored set. A requirement present
        // in both sets appears once.
        Set<IRequirement> requirements = new HashSet<IRequirement>();
        requirements.addAll(required);
        requirements.addAll(componentRequired);
        return requirements;
    }

    public SortedMap<String, ExpandedComponentRequirements> getComponentRequirements() {
        return componentRequirements;
    }

    public void setRequiredComponents(String componentId, SortedSet<String> requiredComponents) {
        // Only sets the component ids. Unlike setComponentRequirements, it adds nothing to
        // componentRequired.
        getComponentRequirements(componentId).setComponentIds(requiredComponents);
    }

    private ExpandedComponentRequirements getComponentRequirements(String id) {
        // Creates and registers an empty entry on first use, so later calls for the same id update
        // one shared object.
        ExpandedComponentRequirements requirements = componentRequirements.get(id);
        if (requirements == null) {
            requirements = new ExpandedComponentRequirements(id);
            componentRequirements.put(id, requirements);
        }
        return requirements;
    }

    public void setComponentRequirements(String id, Set<IRequirement> requirements,
            SortedSet<String> componentIds) {
        ExpandedComponentRequirements rqs = getComponentRequirements(id);
        rqs.setComponentIds(componentIds);
        rqs.setRequirements(requirements);
        // Also feeds the flat set, so these requirements join the resolution set and are loosened
        // by loosenRequirementVersionRanges.
        componentRequired.addAll(requirements);
    }

    public Collection<IRequirement> getRequirementsForPrimaryPack() {
        return requirementsForPrimaryPack;
    }

    public void addRequirementForPrimaryPack(IRequirement requirement) {
        requirementsForPrimaryPack.add(requirement);
    }
}
