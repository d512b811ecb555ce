/*
 * Holds one exposed software entry: its installable roots and its visibility rules, each pairing a
 * root id with include-ifs that name a pack and version range, plus nested exclude-ifs.
 * getPackVersionInclusion and getInstallableRootFor walk the same rules for a given pack id,
 * version and family. Both use ExposedSoftwareVersionHelper's isExcludedByFamily and isExcluded
 * for the exclude checks. The parent link is pushed down to the installable roots by whichever of
 * setParent and setInstallableRoots is called last. Identity is the software id plus revision.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.osgi.framework.Version;

/**
 * An exposed software provides visibility over a set of installable roots
 * (versions of software) that depends on specific packs and versions of those
 * packs.
 */
public class ExposedSoftware extends ModelObject implements
        Comparable<ExposedSoftware> {
    private String softwareId;

    private String name;

    private SortedSet<Visibility> visibilities;

    private SortedSet<InstallableRoot> installableRoots;
    /**
     * Owner of this entry; excluded from XML. While it is non-null, each installable root is given
     * this object as its own parent.
     */
    private Object parent;

    private int revision;

    public ExposedSoftware() {
    }

    @XmlAttribute(name = "id")
    public String getSoftwareId() {
        return softwareId;
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElementWrapper(name = "visibilities")
    @XmlElement(name = "visibility")
    public SortedSet<Visibility> getVisibilities() {
        return visibilities;
    }

    public void setVisibilities(SortedSet<Visibility> visibilities) {
        this.visibilities = visibilities;
    }

    @XmlElementWrapper(name = "installable-roots")
    @XmlElement(name = "installable-root")
    public SortedSet<InstallableRoot> getInstallableRoots() {
        return installableRoots;
    }

    public void setInstallableRoots(SortedSet<InstallableRoot> installableRoots) {
        this.installableRoots = installableRoots;

        // Roots get their parent link here only if this entry already has a parent; otherwise
        // setParent does it later, so the two setters can be called in either order.
        if (installableRoots == null || this.parent == null) {
            return;
        }

        for (InstallableRoot obj : installableRoots) {
            obj.setParent(this);
        }
    }

    @XmlTransient
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        if (installableRoots == null || parent == null) {
            return;
        }

        for (InstallableRoot obj : installableRoots) {
            obj.setParent(this);
        }
    }

    /**
     * 
     * @param packId
     * @param version
     * @param family
     * @return EXCLUDED if a pack version/family is excluded or the pack is
     *         referenced without an including range, INCLUDED if an include
     *         range matches, NOT_REFERENCED otherwise
     */
    public SoftwareInclusion getPackVersionInclusion(String packId,
            Version version, String family) {
        boolean referencedPack = false;
        boolean referencedPackIncluded = false;
        // Visibilities must be non-null here, since the loop reads them without a check.
        for (Visibility vis : getVisibilities()) {
            if (vis.getIncludeIfs() == null) {
                continue;
            }
            for (IncludeIf incIf : vis.getIncludeIfs()) {
                if (incIf.getExcludeIfs() != null) {
                    for (ExcludeIf excIf : incIf.getExcludeIfs()) {
                        if (ExposedSoftwareVersionHelper.isExcludedByFamily(
                                family, excIf)
                                || ExposedSoftwareVersionHelper.isExcluded(
                                        version, packId, excIf)) {

                            // Any matching exclude-if wins at once, even one nested under an
                            // include-if for a different pack, and even if an earlier visibility
                            // already matched.
                            return SoftwareInclusion.EXCLUDED;
                        }
                    }
                }

                // Example: take an include-if for pack a with range [1.0,2.0]. Asking for a at 1.5
                // gives INCLUDED. Asking for a at 3.0 gives EXCLUDED, because a is referenced but
                // outside the range. Asking for b gives NOT_REFERENCED.
                if (packId.equals(incIf.getPackId())) {
                    referencedPack = true;
                    if (incIf.getVersionRange().isIncluded(version)) {
                        referencedPackIncluded = true;
                        // Leaves only this visibility's include-ifs; later visibilities are still
                        // scanned, so their exclude-ifs can still return EXCLUDED.
                        break;
                    }
                }
            }
        }

        if (referencedPackIncluded) {
            return SoftwareInclusion.INCLUDED;
        }

        if (referencedPack) {
            return SoftwareInclusion.EXCLUDED;
        }

        return SoftwareInclusion.NOT_REFERENCED;
    }

    /**
     * Returns null when no include-if names the pack. Returns an empty array when the pack is
     * excluded or is referenced without a match. Otherwise returns the one root whose id matches
     * the visibility of the first include-if that includes the version.
     */
    public InstallableRoot[] getInstallableRootFor(String packId,
            Version version, String family) {
        boolean referencedPack = false;
        for (Visibility vis : getVisibilities()) {
            if (vis.getIncludeIfs() == null) {
                continue;
            }
            for (IncludeIf incIf : vis.getIncludeIfs()) {
                if (incIf.getExcludeIfs() != null) {
                    for (ExcludeIf excIf : incIf.getExcludeIfs()) {
                        if (ExposedSoftwareVersionHelper.isExcludedByFamily(
                                family, excIf)
                                || ExposedSoftwareVersionHelper.isExcluded(
                                        version, packId, excIf)) {

                            return new InstallableRoot[0];
                        }
                    }
                }

                if (packId.equals(incIf.getPackId())) {
                    referencedPack = true;
                    if (incIf.getVersionRange().isIncluded(version)) {
                        if (installableRoots != null) {
                            for (InstallableRoot root : installableRoots) {
                                if (root.getId().equals(vis.getRootId())) {
                                    return new InstallableRoot[] { root };
                                }
                            }
                        }

                        // A matching include-if with no root of the visibility's id still ends the
                        // search with an empty array instead of trying later visibilities.
                        return new InstallableRoot[0];
                    }
                }
            }
        }

        if (referencedPack) {
            return new InstallableRoot[0];
        }

        return null;
    }

    @Override
    public int compareTo(ExposedSoftware o) {
        if (this == o) {
            return 0;
        }

        int compare = CompareUtil.nullSafeCompare(this.softwareId, o.softwareId);
        if (compare != 0) {
            return compare;
        }

        // Entries with the same software id order by ascending revision.
        return this.getRevision() - o.getRevision();
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which stays consistent with equals since equal entries share the id;
        // a null id throws here.
        return 13 * this.softwareId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ExposedSoftware)) {
            return false;
        }

        ExposedSoftware o = (ExposedSoftware) obj;
        // Equality follows compareTo, so two entries are equal when software id and revision both
        // match, regardless of roots or visibilities.
        return compareTo(o) == 0;
    }

    @XmlAttribute(name = "revision")
    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * True once any root has a non-null, non-empty optional requirement collection.
     */
    public boolean hasRootsWithOptionSoftware() {
        if (installableRoots == null) {
            return false;
        }

        for (InstallableRoot root : installableRoots) {
            if (root.getOptionalRequirements() == null) {
                continue;
            }

            if (root.getOptionalRequirements().isEmpty()) {
                continue;
            }

            return true;
        }

        return false;
    }

    public String getTitleForOptionalID(String optionalId) {
        String result = null;
        if (installableRoots == null) {
            return ""; //$NON-NLS-1$
        }
        // Every root is asked, so when several know the id, the title from the last root in sorted
        // order wins; no match yields an empty string.
        for (InstallableRoot root : installableRoots) {
            String title = root.getTitleForOptionalID(optionalId);
            if (title != null) {
                result = title;
            }
        }
        return result != null ? result : ""; //$NON-NLS-1$
    }

    public static enum SoftwareInclusion {
        INCLUDED, EXCLUDED, NOT_REFERENCED
    }
}
