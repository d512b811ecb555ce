package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.CompositeComputedModelObject;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.osgi.framework.Version;

@MetaDataPath(base = "packs", name = "pack.xml", nesting = 1, ownedType = SoftwarePackVersion.class)
public class SoftwarePack extends CompositeComputedModelObject implements Comparable<SoftwarePack> {

  // nullable
  private String id;

  // non-null
  private SortedSet<SoftwarePackVersion> versions;

  // non-null
  private SortedSet<DeliveryPackage> packages;

  // virtual exposed categories
  private SortedSet<ExposedCategory> virtualExposed;

  // virtual software
  private SortedSet<ExposedSoftware> virtualSoftware;

  // virtual IUs
  private SortedSet<ExposedIU> virtualIUs;

  public SoftwarePack() {
    super(SoftwarePackVersion.class, DeliveryPackage.class);
    // Both sets are sorted by their elements' natural order, so last() is the latest version.
    versions = new TreeSet<SoftwarePackVersion>();
    packages = new TreeSet<DeliveryPackage>();
  }

  /**
   * The set of versions for the given Software Pack.
   * 
   * @return the non-null sorted set of SoftwarePackVersions for the given
   *         {@link SoftwarePack}.
   */
  public SortedSet<SoftwarePackVersion> getVersions() {
    return versions;
  }

  /**
   * Returns the most up to date version for the pack, based on ordering.
   * 
   * @return the version. Can be null if no versions exist for the pack.
   * 
   */
  public SoftwarePackVersion getLatestVersion() {
    if (versions == null || versions.isEmpty()) return null;

    return versions.last();
  }

  /**
   * Returns the {@link DeliveryPackage}s that are supported as children for
   * this {@link SoftwarePack}
   * 
   * @return the non-null sorted set of {@link DeliveryPackage}s for the given
   *         {@link SoftwarePack}.
   */
  public SortedSet<DeliveryPackage> getPackages() {
    return packages;
  }

  /**
   * Returns the Branding (title etc) to be used for the given pack.
   * 
   * @return the {@link SoftwarePackVersionBranding} of the latest version, or
   *         null if the pack has no versions.
   */
  public SoftwarePackVersionBranding getBranding() {
    // The versions set is created in the constructor, so only emptiness needs checking here.
    if (versions.isEmpty()) return null;

    return versions.last().getBranding();
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /*
   * Checks for equality solely on the pack ID.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj == null) return false;
    if (!(obj instanceof SoftwarePack)) return false;
    SoftwarePack other = (SoftwarePack) obj;
    // Equality and hash use only the id, which is normally fixed by the first child added. Both
    // assume the id is set.
    return id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return 157 * id.hashCode();
  }

  @Override
  public boolean addChildIfParentMatches(ModelObject child) {
    // A version child fixes the pack id if none is set yet, and is accepted only when its id
    // matches. Adding one clears all three derived caches so they are rebuilt from the new version
    // set.
    if (child instanceof SoftwarePackVersion) {
      SoftwarePackVersion version = (SoftwarePackVersion) child;
      String versionId = version.getId();
      if (versionId == null) throw new IllegalArgumentException("SoftwarePackVersion must have an id [" + version + "]");
      if (id == null) // first version link determines id
        setId(versionId);

      if (getId().equals(versionId)) {
        versions.add(version);
        version.setSoftwarePack(this);
        virtualExposed = null;
        virtualSoftware = null;
        virtualIUs = null;
        return true;
      }
    } else if (child instanceof DeliveryPackage) {

      DeliveryPackage dp = (DeliveryPackage) child;
      String id2 = dp.getPrimaryPack().getId();
      if (id2 == null) throw new IllegalArgumentException("DeliveryPackage must have an id [" + dp + "]");
      if (id == null) // first package id determines pack id
        setId(id2);

      // A DeliveryPackage is accepted only if its primary pack id matches. Package changes leave
      // the caches alone because the caches are built only from versions.
      if (getId().equals(id2)) {
        dp.setPrimaryPackReference(this);
        packages.add(dp);
        return true;
      }

    }

    return false;
  }

  @Override
  protected boolean removeChildIfNeeded(ModelObject child) {
    if (child instanceof SoftwarePackVersion) {
      boolean removed = safeSortedSetRemove(versions, child);
      // Caches are cleared only when a version was actually removed, so a failed removal keeps
      // them.
      if (removed) {
        virtualExposed = null;
        virtualSoftware = null;
        virtualIUs = null;
      }
      return removed;
    } else if (child instanceof DeliveryPackage) {
      return safeSortedSetRemove(packages, child);
    }
    return false;
  }

  @Override
  public boolean isEmptyComposite() {
    if (versions.isEmpty() && packages.isEmpty()) return true;
    return false;
  }

  public boolean isShownAsLibrary() {
    // count as a library only if all versions allow it
    for (SoftwarePackVersion version : versions)
      if (!version.getCapabilities().isShownAsLibrary()) return false;

    return true;
  }

  public SoftwarePackKind getKind() {
    // we consider it a MySoftware pack if any version can create a package
    for (SoftwarePackVersion version : versions)
      if (version.getCapabilities().canCreatePackage()) return SoftwarePackKind.MY_SOFTWARE;

    return SoftwarePackKind.EXTRA_SOFTWARE;
  }

  @Override
  public int compareTo(SoftwarePack o) {

    if (this == o) return 0;

    SortedSet<SoftwarePackVersion> versions1 = getVersions();
    SortedSet<SoftwarePackVersion> versions2 = o.getVersions();

    // When either pack has no versions, the order falls back to the id alone.
    if (versions1.isEmpty() || versions2.isEmpty()) return CompareUtil.nullSafeCompare(getId(), o.getId());

    SoftwarePackVersion latest1 = versions1.last();
    SoftwarePackVersion latest2 = versions2.last();

    // Otherwise the order is by the latest version's title, then by product id, then by the latest
    // version itself.
    int compare = AlphanumericComparator.compareAlphanum(latest1.getBranding().getTitle(), latest2.getBranding()
        .getTitle());
    if (compare != 0) return compare;

    if (latest1.getProductId() == null) return latest2.getProductId() == null ? CompareUtil.nullSafeCompare(getId(),
        o.getId()) : -1;
    if (latest2.getProductId() == null) return 1;

    if (latest1.getProductId().equals(latest2.getProductId())) return latest1.getVersion().compareTo(
        latest2.getVersion());

    return latest1.getProductId().compareTo(latest2.getProductId());
  }

  public String toString() {
    return "{" + getId() + " with " + getVersions().size() + " versions}";
  }

  /**
   * Returns all the exposed categories for the pack. This happens by an union
   * of all the exposed categories of the pack.
   * 
   * @return a non-null sorted set of {@link ExposedCategory} objects.
   */
  public SortedSet<ExposedCategory> getAllExposedCategories() {
    if (virtualExposed == null) virtualExposed = populateVirtualExposed();
    return virtualExposed;
  }

  /**
   * This re-checks the cache inside the lock. The result is stored by getAllExposedCategories, not
   * here.
   */
  private synchronized SortedSet<ExposedCategory> populateVirtualExposed() {
    if (virtualExposed != null) return virtualExposed;

    Map<String, VirtualExposedCategory> exposedMap = new TreeMap<String, VirtualExposedCategory>();

    // Going newest first means that when several versions expose an IU or software id in a
    // category of the same name, mergeIn keeps the newest entry.
    for (SoftwarePackVersion version : getVersionsDecrementing()) {
      if (version.getExposed() == null) continue;

      for (ExposedCategory category : version.getExposed()) {
        VirtualExposedCategory vcategory = exposedMap.get(category.getName());
        if (vcategory == null) {
          vcategory = new VirtualExposedCategory(category.getName());
          exposedMap.put(category.getName(), vcategory);
        }
        vcategory.mergeIn(category);
      }
    }

    return new TreeSet<ExposedCategory>(exposedMap.values());
  }

  public SortedSet<ExposedCategory> getApplicableExposedCategories(Set<String> versionRange) {
    Map<String, VirtualExposedCategory> exposedMap = new TreeMap<String, VirtualExposedCategory>();

    // Versions are visited newest first. The first in-range version seeds the result, and each
    // later one keeps only the categories, IUs and software ids it shares. For example, 2.0
    // exposing {A,B} and 1.0 exposing {A} yields {A}.
    List<SoftwarePackVersion> versions = getVersionsDecrementing();
    boolean first = true;
    for (SoftwarePackVersion version : versions) {
      // Range entries are matched against the exact string form of each version.
      if (!versionRange.contains(version.getVersion().toString())) continue;
      if (version.getExposed() != null) {
        Set<String> toRemove = new HashSet<String>(exposedMap.keySet());
        for (ExposedCategory category : version.getExposed()) {
          VirtualExposedCategory vcategory = exposedMap.get(category.getName());
          if (vcategory == null && first) {
            vcategory = new VirtualExposedCategory(category.getName());
            exposedMap.put(category.getName(), vcategory);
          } else {
            toRemove.remove(category.getName());
          }
          if (vcategory != null) vcategory.intersectionWith(category, first);
        }
        if (!toRemove.isEmpty()) {
          exposedMap.keySet().removeAll(toRemove);
        }
      }
      // This flag turns false after any in-range version, including one with no exposed
      // categories, so only that first version can add entries.
      first = false;
    }

    return new TreeSet<ExposedCategory>(exposedMap.values());
  }

  /**
   * Returns the {@link ExposedSoftware} with the given Id, if present. It
   * searches the software of all versions.
   * 
   * @param softwareId
   *          The id of the software in the software pack.
   * @return the non-null {@link ExposedSoftware}, or null if no such software
   *         has been found within the pack's included software.
   */
  public ExposedSoftware getExposedSoftwareByID(String softwareId) {
    for (ExposedSoftware software : getAllExposedSoftware()) {
      // The match is case-insensitive against the merged, deduplicated software set.
      if (software.getSoftwareId().equalsIgnoreCase(softwareId)) return software;
    }
    return null;
  }

  /**
   * Returns the {@link ExposedSoftware} with the given Id, if present and if it
   * matches with the given version.
   * 
   * @param softwareId
   *          The id of the software in the software pack.
   * @param installableVersion
   *          The installable version to consider
   * @return the non-null {@link ExposedSoftware} for the specified id and
   *         version, or null if no such software has been found within the
   *         pack's included software.
   */
  public ExposedSoftware getExposedSoftwareByIDVersion(String softwareId, Version installableVersion) {
    // Versions are searched newest first, and the first software whose id matches
    // case-insensitively and has a root at exactly that version is returned.
    for (SoftwarePackVersion version : getVersionsDecrementing()) {
      if (version.getExposedSoftware() == null) continue;

      for (ExposedSoftware software : version.getExposedSoftware().getSoftware()) {

        // check id & version
        if (!software.getSoftwareId().equalsIgnoreCase(softwareId)) continue;
        for (InstallableRoot root : software.getInstallableRoots()) {
          if (root.getVersion().equals(installableVersion)) return software;
        }

      }
    }
    return null;
  }

  /**
   * Returns the {@link ExposedSoftware} with the given Id, if present and if it
   * matches with the given version, filter by target eclipse version.
   *
   * @param softwareId
   *          The id of the software in the software pack.
   * @param installableVersion
   *          The installable version to consider
   * @param eclipseVersion
   *          The eclipse version to consider.
   * @return the non-null {@link ExposedSoftware} for the specified id and
   *         version, or null if no such software has been found within the
   *         pack's included software.
   */
  public ExposedSoftware getExposedSoftwareByIDVersionFilteredByTargetEclipse(
    String softwareId,
    Version installableVersion,
    Version eclipseVersion) {
    for (SoftwarePackVersion version : getVersionsDecrementing()) {
      if (version.getExposedSoftware() == null) continue;

      for (ExposedSoftware software : version.getExposedSoftware().getSoftware()) {
        // If it's softwareId does not match, skip it
        if (!software.getSoftwareId().equalsIgnoreCase(softwareId)) continue;

        // If it's installableVersion does not match, skip it
        for (InstallableRoot root : software.getInstallableRoots()) {
          if (root.getVersion().equals(installableVersion)) {

            // Skip visibilities without include conditions
            for (Visibility visibility : software.getVisibilities()) {
              if (visibility.getIncludeIfs() == null) continue;

              for (IncludeIf ii : visibility.getIncludeIfs()) {
                // Only include conditions for the "eclipse-discovery" pack are checked. A
                // visibility with no include conditions never matches.
                if ("eclipse-discovery".equals(ii.getPackId())) {

                  // If it is the right eclipse version, return it
                  if (ii.getVersionRange().isIncluded(eclipseVersion)) return software;

                }
              }

            }

          }
        }
      }

    }
    return null;
  }

  /**
   * Returns all exposed software objects for this pack.
   * 
   * @return a non-null set of {@link ExposedSoftware} objects. If no software
   *         is present, then an empty set is returned.
   */
  public SortedSet<ExposedSoftware> getAllExposedSoftware() {
    if (virtualSoftware != null) return virtualSoftware;

    List<SoftwarePackVersion> versions = getVersionsDecrementing();

    // iterate from end and return one software per id
    // the union of versions might be empty (two versions with the same SW
    // installable at different versions) - return latest one
    Map<String/* id */, ExposedSoftware> softwareMap = new HashMap<String, ExposedSoftware>();
    for (SoftwarePackVersion version : versions) {
      if (version.getExposedSoftware() == null) continue;

      for (ExposedSoftware software : version.getExposedSoftware().getSoftware()) {
        String lcid = software.getSoftwareId().toLowerCase();
        // Since versions come newest first, the newest version's entry wins for each id.
        if (!softwareMap.containsKey(lcid)) softwareMap.put(lcid, software);
      }
    }

    virtualSoftware = new TreeSet<ExposedSoftware>(softwareMap.values());
    return virtualSoftware;
  }

  /**
   * Creates a copy of the internal versions list and reverses it - last version
   * goes first.
   * 
   * @return a non-null list containing a copy of the versions.
   */
  protected List<SoftwarePackVersion> getVersionsDecrementing() {
    // This returns a copy, so callers may reorder or change it without affecting the pack.
    List<SoftwarePackVersion> versions = new ArrayList<SoftwarePackVersion>(this.versions);
    Collections.reverse(versions);
    return versions;
  }

  /**
   * Retrieves all exposed IUs for all versions in all the pack's categories (or
   * now populated virtual categories).
   * 
   * @return a non-null set of ExposedIU objects.
   */
  public SortedSet<ExposedIU> getAllExposedIUs() {
    if (virtualIUs != null) return virtualIUs;

    // The set is fully built before it is assigned to the field, so the field never holds a partly
    // filled set.
    SortedSet<ExposedIU> virtualIUs = new TreeSet<ExposedIU>();

    for (ExposedCategory category : getAllExposedCategories()) {
      virtualIUs.addAll(category.getExposedIUs());
    }

    this.virtualIUs = virtualIUs;

    return this.virtualIUs;
  }

  /**
   * Retrieves the ExposedIU object for the specified id, if found in the pack.
   * 
   * @param installableUnitId
   *          the id to search for.
   * 
   * @return the {@link ExposedIU} if found, null otherwise.
   */
  public ExposedIU getExposedIUByID(String installableUnitId) {

    for (ExposedIU iu : getAllExposedIUs()) {
      // The match is exact and case-sensitive, unlike the software id lookups.
      if (iu.getInstallableUnitId().equals(installableUnitId)) return iu;
    }
    return null;
  }

  private static class VirtualExposedCategory extends ExposedCategory {

    public VirtualExposedCategory(String name) {
      setName(name);

      ius = new TreeSet<ExposedIU>();
      software = new TreeSet<ExposedSoftwareReference>();
    }

    public void setExposedIUs(SortedSet<ExposedIU> ious) {
      this.ius = ious;
    }

    public void setExposedSoftware(SortedSet<ExposedSoftwareReference> software) {
      this.software = software;
    }

    /**
     * Entries are deduplicated by id rather than by set equality. An id already present is kept,
     * and later duplicates are ignored.
     */
    public void mergeIn(ExposedCategory category) {

      if (category.getExposedIUs() != null) {
        for (ExposedIU iu : category.getExposedIUs()) {
          boolean found = false;
          for (ExposedIU iu2 : ius) {
            if (iu.getInstallableUnitId().equals(iu2.getInstallableUnitId())) {
              found = true;
              break;
            }
          }

          if (!found) ius.add(iu);
        }
      }

      if (category.getExposedSoftware() != null) {
        for (ExposedSoftwareReference ref : category.getExposedSoftware()) {
          boolean found = false;
          for (ExposedSoftwareReference ref2 : software) {
            if (ref.getSoftwareId().equals(ref2.getSoftwareId())) {
              found = true;
              break;
            }
          }

          if (!found) software.add(ref);
        }
      }

    }

    /**
     * With emptyListOnStart set, this seeds the sets with the category's entries. In every case,
     * any existing entry whose id is absent from the given category is removed. For example,
     * existing {a,b} against a category with {b,c} and no seeding leaves {b}.
     */
    public void intersectionWith(ExposedCategory category, boolean emptyListOnStart) {

      if (category.getExposedIUs() != null) {
        // The removal candidates are a copy, so ius is not changed while it is being iterated.
        Set<ExposedIU> toRemove = new TreeSet<ExposedIU>(ius);

        for (ExposedIU iu : category.getExposedIUs()) {
          boolean found = false;

          for (ExposedIU iu2 : ius) {
            if (iu.getInstallableUnitId().equals(iu2.getInstallableUnitId())) {
              found = true;
              toRemove.remove(iu2);
              break;
            }
          }

          if (!found && emptyListOnStart) ius.add(iu);
        }
        if (!toRemove.isEmpty()) {
          ius.removeAll(toRemove);
        }
      }

      if (category.getExposedSoftware() != null) {
        Set<ExposedSoftwareReference> toRemove = new TreeSet<ExposedSoftwareReference>(software);

        for (ExposedSoftwareReference ref : category.getExposedSoftware()) {
          boolean found = false;
          for (ExposedSoftwareReference ref2 : software) {
            if (ref.getSoftwareId().equals(ref2.getSoftwareId())) {
              found = true;
              toRemove.remove(ref2);
              break;
            }
          }

          if (!found && emptyListOnStart) software.add(ref);
        }
        if (!toRemove.isEmpty()) {
          software.removeAll(toRemove);
        }
      }

    }

    @Override
    public String toString() {
      return "{" + getName() + ": " + (ius != null ? ius.size() : "0") + " exposed IUs, "
          + (software != null ? software.size() : "0") + " exposed software}";
    }

  }

}
