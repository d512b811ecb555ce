/*
 * Collects the SoftwarePackVersion and DeliveryPackage children that share one pack id, and the
 * pack takes that id from the first child it accepts. addChildIfParentMatches and
 * removeChildIfNeeded keep the two sorted sets current. When the version set changes they clear
 * three lazily built caches: merged categories, merged software and merged IUs. The lookup and
 * merge methods walk versions in reverse sort order through getVersionsDecrementing, so when
 * several versions expose the same id, the last-sorted version's entry is the one kept. Packs are
 * ordered by their latest version's branding title, then product id, then version.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Equality uses only the id, while the position in a TreeSet comes from compareTo, which looks at
 * branding title and product id first.
 */
@MetaDataPath(base="packs", name="pack.xml", nesting=1, ownedType=SoftwarePackVersion.class)
public class SoftwarePack extends CompositeComputedModelObject implements
		Comparable<SoftwarePack> {
	/**
	 * Kept in SoftwarePackVersion's natural order, so last() is what getLatestVersion and
	 * getBranding treat as the latest version.
	 */
	private SortedSet<SoftwarePackVersion> versions = new TreeSet<SoftwarePackVersion>();
	private SortedSet<DeliveryPackage> packages = new TreeSet<DeliveryPackage>();
	/**
	 * A null value means the cache is not built yet. All three caches are cleared whenever a
	 * version is added or removed.
	 */
	private SortedSet<ExposedCategory> virtualExposed;
	private String id;

	private SortedSet<ExposedSoftware> virtualSoftware;
	private SortedSet<ExposedIU> virtualIUs;

	public SoftwarePack() {
		// Passes the same two child types that addChildIfParentMatches accepts.
		super(SoftwarePackVersion.class, DeliveryPackage.class);
	}

	public SortedSet<SoftwarePackVersion> getVersions() {
		return versions;
	}

	public SoftwarePackVersion getLatestVersion() {
		if (versions == null || versions.isEmpty())
			return null;
		else {
			return versions.last();
		}
	}

	public SortedSet<DeliveryPackage> getPackages() {
		return packages;
	}

	public SoftwarePackVersionBranding getBranding() {
		if (versions.isEmpty())
			return null;
		return versions.last().getBranding();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof SoftwarePack)) {
			return false;
		}
		SoftwarePack other = (SoftwarePack) obj;
		// Two packs with the same id are equal whatever versions or packages they hold.
		return this.id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// no super hashCode
		return 157 * this.id.hashCode();
	}

	/**
	 * Accepts a version whose own id equals the pack id, or a delivery package whose primary pack
	 * id equals it, and returns false for anything else. For example, an empty pack given a
	 * version with id "a" becomes "a"; a later version with id "b" is then refused.
	 */
	@Override
	public boolean addChildIfParentMatches(ModelObject child) {
		if (child instanceof SoftwarePackVersion) {
			SoftwarePackVersion version = (SoftwarePackVersion) child;

			String parentId = version.getId();
			if (parentId == null) {
				throw new IllegalArgumentException("SoftwarePackVersion must have an id ["
						+ version + "]");
			}

			if (this.id == null) {
				// first version added to the pack - it will determine our id
				setId(parentId);
			}

			if (getId().equals(parentId)) {
				versions.add(version);
				version.setSoftwarePack(this);
				// The cached merges are built from the version set, so they must be rebuilt after
				// it grows.
				this.virtualExposed = null; // reset
				this.virtualSoftware = null; // reset
				this.virtualIUs = null; // reset
				return true;
			}
		}
		if (child instanceof DeliveryPackage) {
			DeliveryPackage dp = (DeliveryPackage) child;
			
			String parentId = dp.getPrimaryPack().getId();
			if (parentId == null) {
				throw new IllegalArgumentException("DeliveryPackage must have an id ["
						+ dp + "]");
			}
			if (this.id == null) {
				// first package added to the pack - it will determine our id
				setId(parentId);
			}

			if (getId().equals(parentId)) {
				// Links the package to this pack before it is stored.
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
			// The caches are cleared only when a version was actually removed.
			boolean removed = safeSortedSetRemove(versions, child);
			if (removed) {
				this.virtualExposed = null;
				this.virtualSoftware = null;
				this.virtualIUs = null;
			}
			return removed;
		}
		if (child instanceof DeliveryPackage) {
			// Removing a package leaves the caches alone, because none of them is built from
			// packages.
			return safeSortedSetRemove(packages, child);
		}

		return false;
	}

	@Override
	public boolean isEmptyComposite() {
		return versions.isEmpty() && packages.isEmpty();
	}
	
	/**
	 * True only when every version's capabilities say the pack is shown as a library, so a pack
	 * with no versions returns true.
	 */
	public boolean isShownAsLibrary() {
		for (SoftwarePackVersion version : versions) {
			if (!version.getCapabilities().isShownAsLibrary())
				return false;
		}
		return true;
	}
	
	/**
	 * A single version that can create a package is enough to make the pack MY_SOFTWARE. A pack
	 * with no versions is EXTRA_SOFTWARE.
	 */
	public SoftwarePackKind getKind() {
		for (SoftwarePackVersion version : versions) {
			if (version.getCapabilities().canCreatePackage())
				return SoftwarePackKind.MY_SOFTWARE;
		}
		return SoftwarePackKind.EXTRA_SOFTWARE;
	}

	@Override
	public int compareTo(SoftwarePack o) {
		if (this == o)
			return 0;
		SortedSet<SoftwarePackVersion> versions1 = getVersions();
		SortedSet<SoftwarePackVersion> versions2 = o.getVersions();
		// If either pack has no versions, the comparison falls back to the ids alone.
		if (versions1.isEmpty() || versions2.isEmpty())
			return CompareUtil.nullSafeCompare(getId(), o.getId());

		SoftwarePackVersion version1 = versions1.last();
		SoftwarePackVersion version2 = versions2.last();

		int result;
		result = AlphanumericComparator.compareAlphanum(version1.getBranding()
				.getTitle(), version2.getBranding().getTitle());
		if (result != 0)
			return result;

		// A null product id sorts first. For example, with equal titles, product ids "x" and null
		// give 1.
		if (version1.getProductId() == null)
			return version2.getProductId() == null ? CompareUtil.nullSafeCompare(getId(), o.getId()) : -1;
		else if (version2.getProductId() == null)
			return 1;
		else if (version1.getProductId().equals(version2.getProductId())) {
			// The same product id means the same product, so the versions decide the order.
			return version1.getVersion().compareTo(version2.getVersion());
		} else
			return version1.getProductId().compareTo(version2.getProductId());
	}

	@Override
	public String toString() {
		return "{" + getId() + " with " + getVersions().size() + " versions}";
	}

	/**
	 * A user can ship multiple versions of a Software Pack. This method returns
	 * a merge of the exposed categories of each of the versions.
	 * 
	 * @return The complete list of Exposed Categories available to this pack.
	 */
	public SortedSet<ExposedCategory> getAllExposedCategories() {
		if (this.virtualExposed == null)
			this.virtualExposed = populateVirtualExposed();
		return this.virtualExposed;
	}

	/**
	 * Rechecks the cache inside the lock but does not store its result; getAllExposedCategories
	 * does that.
	 */
	private synchronized SortedSet<ExposedCategory> populateVirtualExposed() {
		if (this.virtualExposed != null)
			return this.virtualExposed;
		Map<String, VirtualExposedCategory> exposedCategoriesByName = new TreeMap<String, VirtualExposedCategory>();

		// Newest first, so mergeIn keeps the newest version's IU or software entry for each id.
		for (SoftwarePackVersion version : getVersionsDecrementing()) {
			if(version.getExposed()==null)
				continue;
			for (ExposedCategory physical : version.getExposed()) {
				VirtualExposedCategory virtual = exposedCategoriesByName
						.get(physical.getName());
				if (virtual == null) {
					virtual = new VirtualExposedCategory(physical.getName());
					exposedCategoriesByName.put(physical.getName(), virtual);
				}
				virtual.mergeIn(physical);
			}
		}

		SortedSet<ExposedCategory> exposed = new TreeSet<ExposedCategory>(
				exposedCategoriesByName.values());
		return exposed;
	}
	
	/**
	 * Intersects the categories of those versions whose version string appears in
	 * applicableVersions, and does not cache the result. The first applicable version seeds the
	 * map. Each later one drops the categories it lacks and narrows the contents of the rest. For
	 * example, {A,B} in 2.0 and {B,C} in 1.0 give just B.
	 */
	public SortedSet<ExposedCategory> getApplicableExposedCategories(Set<String> applicableVersions) {
		Map<String, VirtualExposedCategory> exposedCategoriesByName = new TreeMap<String, VirtualExposedCategory>();
		
		List<SoftwarePackVersion> versions = getVersionsDecrementing();
		boolean first = true;
		REFILL: for (SoftwarePackVersion version : versions) {
			// Versions are matched by their toString form against the given strings.
			if(!applicableVersions.contains(version.getVersion().toString()))
				continue REFILL;
			if(version.getExposed()==null) {
				// A version without categories still ends the seeding step.
				first = false;
				continue;
			}
			// Holds the names known before this version. The names left after the loop were
			// missing from this version and are dropped.
			Set<String> alreadyPresent = new HashSet<String>(exposedCategoriesByName.keySet());
			for (ExposedCategory physical : version.getExposed()) {
				VirtualExposedCategory virtual = exposedCategoriesByName
						.get(physical.getName());
				if (virtual == null && first) {
					virtual = new VirtualExposedCategory(physical.getName());
					exposedCategoriesByName.put(physical.getName(), virtual);
				}
				else {
					alreadyPresent.remove(physical.getName());
				}
				if(virtual!=null)
					virtual.intersectionWith(physical, first);
			}
			if(!alreadyPresent.isEmpty())
				exposedCategoriesByName.keySet().removeAll(alreadyPresent);
			
			first = false;
		}
		
		SortedSet<ExposedCategory> exposed = new TreeSet<ExposedCategory>(
				exposedCategoriesByName.values());
		return exposed;
	}

	public ExposedSoftware getExposedSoftwareByID(String id) {
		for (ExposedSoftware expSoft : getAllExposedSoftware()) {
			// The id is matched case-insensitively against the merged software set.
			if (expSoft.getSoftwareId().equalsIgnoreCase(id))
				return expSoft;
		}
		return null;
	}
	
	public ExposedSoftware getExposedSoftwareByIDVersion(String id, Version version) {
		// Returns the newest version's software whose id matches case-insensitively and that has
		// an installable root with exactly the given version. Returns null if there is none.
		for (SoftwarePackVersion ver : getVersionsDecrementing()) {
			if (ver.getExposedSoftware() == null)
				continue;
			for (ExposedSoftware expSoft : ver.getExposedSoftware().getSoftware()) {
				if (expSoft.getSoftwareId().equalsIgnoreCase(id)) {
					for (InstallableRoot expRoot : expSoft.getInstallableRoots()) {
						if (expRoot.getVersion().equals(version))
							return expSoft;
					}
				}
			}
		}
		return null;
	}

	public ExposedSoftware getExposedSoftwareByIDVersionFilteredByTargetEclipse(
			String id, Version version, Version targetEclipse) {
		for (SoftwarePackVersion ver : getVersionsDecrementing()) {
			if (ver.getExposedSoftware() == null)
				continue;
			for (ExposedSoftware expSoft : ver.getExposedSoftware().getSoftware()) {
				if (expSoft.getSoftwareId().equalsIgnoreCase(id)) {
					for (InstallableRoot expRoot : expSoft.getInstallableRoots()) {
						if (expRoot.getVersion().equals(version)) {
							// Also requires an IncludeIf for the pack id "eclipse-discovery" whose
							// range includes targetEclipse. Visibilities without include-ifs are
							// skipped.
							ROOT: for(Visibility vis: expSoft.getVisibilities()) {
								if(vis.getIncludeIfs() == null)
									continue ROOT;
								for(IncludeIf inc: vis.getIncludeIfs()) {
									if("eclipse-discovery".equals(inc.getPackId())) {
										if(inc.getVersionRange().isIncluded(targetEclipse))
											return expSoft;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public SortedSet<ExposedSoftware> getAllExposedSoftware () {
		if(this.virtualSoftware!=null)
			return this.virtualSoftware;
		List<SoftwarePackVersion> versions = getVersionsDecrementing();
		// Keyed by the lowercased id, so "ABC" in 2.0 and "abc" in 1.0 collapse to the 2.0 entry,
		// because newer versions come first.
		Map<String, ExposedSoftware> exposedSoftwareByID = new HashMap<String, ExposedSoftware>();
		
		for(SoftwarePackVersion version: versions) {
			if(version.getExposedSoftware()!=null) {
				for(ExposedSoftware exposed: version.getExposedSoftware().getSoftware()) {
					if(!exposedSoftwareByID.containsKey(exposed.getSoftwareId().toLowerCase()))
						exposedSoftwareByID.put(exposed.getSoftwareId().toLowerCase(), exposed);
				}
			}
		}
		
		this.virtualSoftware = new TreeSet<ExposedSoftware>(exposedSoftwareByID.values());
		return this.virtualSoftware;
	}

	protected List<SoftwarePackVersion> getVersionsDecrementing() {
		// Reverses a copy so the stored sorted set keeps its order.
		List<SoftwarePackVersion> versions = new ArrayList<SoftwarePackVersion>(
				this.versions);
		Collections.reverse(versions);
		return versions;
	}

	public SortedSet<ExposedIU> getAllExposedIUs() {
		if(this.virtualIUs!=null)
			return this.virtualIUs;
		SortedSet<ExposedIU> results = new TreeSet<ExposedIU>();
		// Built from the merged categories, so it shares their newest-first dedup.
		for (ExposedCategory category : getAllExposedCategories()) {
			results.addAll(category.getExposedIUs());
		}

		this.virtualIUs = results;
		return this.virtualIUs;
	}

	public ExposedIU getExposedIUByID(String id) {
		for (ExposedIU iu : getAllExposedIUs()) {
			// The match is case-sensitive, unlike the software lookups.
			if (iu.getInstallableUnitId().equals(id)) {
				return iu;
			}
		}
		return null;
	}

	/**
	 * A category assembled from several versions' categories of the same name. It starts with
	 * empty IU and software sets that the merge methods fill in, and its setters replace those
	 * sets outright.
	 */
	private static class VirtualExposedCategory extends ExposedCategory {
		public VirtualExposedCategory(String name) {
			setName(name);
			this.ius = new TreeSet<ExposedIU>();
			this.software = new TreeSet<ExposedSoftwareReference>();
		}

		@Override
		public void setExposedIUs(SortedSet<ExposedIU> exposed) {
			this.ius = exposed;
		}

		@Override
		public void setExposedSoftware(SortedSet<ExposedSoftwareReference> list) {
			this.software = list;
		}

		/**
		 * Adds each IU and software reference whose id is not yet stored, keeping earlier entries.
		 * Matching is by id through a linear scan, not by the set's ordering.
		 */
		public void mergeIn(ExposedCategory category) {
			if (category.getExposedIUs() != null) {
				for (ExposedIU newIU : category.getExposedIUs()) {
					boolean found = false;
					for (ExposedIU storedIU : this.ius) {
						if (newIU.getInstallableUnitId().equals(
								storedIU.getInstallableUnitId())) {
							found = true;
							break;
						}
					}
					if (!found)
						this.ius.add(newIU);
				}
			}
			
			if (category.getExposedSoftware() != null) {
				for (ExposedSoftwareReference newSoftware : category.getExposedSoftware()) {
					boolean found = false;
					for (ExposedSoftwareReference storedSoftware : this.software) {
						if (newSoftware.getSoftwareId().equals(
								storedSoftware.getSoftwareId())) {
							found = true;
							break;
						}
					}
					if (!found)
						this.software.add(newSoftware);
				}
			}
		}
		
		/**
		 * When resetSame is true (the seeding pass), items not yet stored are added. On every
		 * call, stored items whose id is absent from the category are removed. A null list in the
		 * category leaves that side untouched. For example, stored {x,y} with category {y,z} and
		 * resetSame false gives {y}.
		 */
		public void intersectionWith(ExposedCategory category, boolean resetSame) {
			SortedSet<ExposedIU> alreadyAdded = null;
			if (category.getExposedIUs() != null) {
				// A copy of the current IUs. Matched ones are taken out, and the leftovers are
				// removed from ius afterwards.
				alreadyAdded = new TreeSet<ExposedIU>(this.ius);
				for (ExposedIU newIU : category.getExposedIUs()) {
					boolean found = false;
					ExposedIU foundMatch = null;
					for (ExposedIU storedIU : this.ius) {
						if (newIU.getInstallableUnitId().equals(
								storedIU.getInstallableUnitId())) {
							found = true;
							foundMatch = storedIU;
							break;
						}
					}
					if (!found) {
						if(resetSame)
							this.ius.add(newIU);
					}
					else {
						alreadyAdded.remove(foundMatch);
					}
				}
				if(!alreadyAdded.isEmpty())
					this.ius.removeAll(alreadyAdded);
			}
			
			SortedSet<ExposedSoftwareReference> alreadyAddedSoftware = null;
			if (category.getExposedSoftware() != null) {
				// The same copy-and-remove step as for the IUs, applied to the software
				// references.
				alreadyAddedSoftware = new TreeSet<ExposedSoftwareReference>(this.software);
				for (ExposedSoftwareReference newSoftware : category.getExposedSoftware()) {
					boolean found = false;
					ExposedSoftwareReference foundMatch = null;
					for (ExposedSoftwareReference storedSoftware : this.software) {
						if (newSoftware.getSoftwareId().equals(
								storedSoftware.getSoftwareId())) {
							found = true;
							foundMatch = storedSoftware;
							break;
						}
					}
					if (!found) {
						if(resetSame)
							this.software.add(newSoftware);
					}
					else {
						alreadyAddedSoftware.remove(foundMatch);
					}
				}
				if(!alreadyAddedSoftware.isEmpty())
					this.software.removeAll(alreadyAddedSoftware);
			}
		}
		
		@Override
		public String toString() {
			return "{"+getName()+": "+(ius!=null? ius.size() : "0")+" exposed IUs, "+(software!=null?software.size():"0")+" exposed software}";
		}
	}

}
