/*
 * Holds a marketplace's catalog settings: the set mode, the software chosen for inclusion mode,
 * per-software metadata that carries a featured flag and a version, and a flag that turns off
 * automatic featuring. The two sets are also exposed through the SecureCatalogSoftwareSet types.
 * removeFeaturedSoftware turns a set it empties into null, so the methods that read
 * softwareMetadata treat null, not an empty set, as having no metadata.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareMeta;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.osgi.framework.Version;

public class MarketplaceCatalog extends ModelObject implements SecureCatalogSoftwareSet {
	private SecureCatalogSoftwareSetMode mode;
	
	private SortedSet<MarketplaceCatalogSoftware> software;
	
	private SortedSet<MarketplaceCatalogSoftwareMetadata> softwareMetadata;

	/**
	 * Only presence matters here: null allows auto-filling of the featured list, and equals checks
	 * just whether both sides have a flag.
	 */
	private FlagValue manualFeaturedSoftwareOnly;
	
	@XmlAttribute(name="mode")
	public SecureCatalogSoftwareSetMode getMode() {
		return mode;
	}

	public void setMode(SecureCatalogSoftwareSetMode mode) {
		this.mode = mode;
	}

	@XmlElementWrapper(name="software-for-inclusion-mode")
	@XmlElement(name="software")
	public SortedSet<MarketplaceCatalogSoftware> getSoftwareForInclusionMode() {
		return software;
	}

	public void setSoftwareForInclusionMode(
			SortedSet<MarketplaceCatalogSoftware> software) {
		this.software = software;
	}
	
	@XmlElement(name="manuallyfeaturesoftware")
	public FlagValue getManualFeaturedSoftwareOnly() {
		return manualFeaturedSoftwareOnly;
	}
	
	public void setManualFeaturedSoftwareOnly(FlagValue b) {
		this.manualFeaturedSoftwareOnly = b;
	}
	
	public boolean shouldAutoFillFeaturedList() {
		return manualFeaturedSoftwareOnly==null;
	}
	
	@XmlElementWrapper(name="software-metadata")
	@XmlElement(name="software")
	public SortedSet<MarketplaceCatalogSoftwareMetadata> getSoftwareMetadata() {
		return softwareMetadata;
	}

	public void setSoftwareMetadata(
			SortedSet<MarketplaceCatalogSoftwareMetadata> softwareMetadata) {
		this.softwareMetadata = softwareMetadata;
	}
	
	/**
	 * Returns the same set as getSoftwareForInclusionMode, typed for the SecureCatalogSoftware
	 * interface.
	 */
	public SortedSet<? extends SecureCatalogSoftware> getSoftwareForInclusionModeAsSCS() {
		return software;
	}
	
	/**
	 * Builds a new TreeSet on each call, so adding to or removing from the result leaves the
	 * catalog as it is, though its entries are the catalog's own objects. With no metadata the
	 * result is empty.
	 */
	public SortedSet<MarketplaceCatalogSoftwareMetadata> getManuallyFeaturedSoftwareSet() {
		SortedSet<MarketplaceCatalogSoftwareMetadata> featured = new TreeSet<MarketplaceCatalogSoftwareMetadata>();
		
		if(softwareMetadata==null)
			return featured;
		
		for (MarketplaceCatalogSoftwareMetadata md : softwareMetadata) 
			if(md.isFeatured())
				featured.add(md);
		
		return featured;
	}
	
	/**
	 * A null collection clears every entry; otherwise only entries whose id matches a given
	 * software are cleared. Clearing removes entries with the empty version and sets featured to
	 * false on versioned ones. For example, metadata {A with no version, A 1.0 featured} and
	 * software [A] leave {A 1.0 not featured}.
	 */
	public void removeFeaturedSoftware(Collection<? extends MarketplaceCatalogSoftware> featuredSoftwares) {
		if(softwareMetadata==null)
			return;

		// clear featured flag for every metadata
		if(featuredSoftwares==null) {
			// Iterates over a copy because entries are removed from the live set inside the loop.
			// The set can only empty out on the last entry of the copy, since versioned entries
			// are never removed.
			for (MarketplaceCatalogSoftwareMetadata md : new TreeSet<MarketplaceCatalogSoftwareMetadata>(softwareMetadata)) {
				// if this is not a version specific metadata, we must drop this metadata
				if(md.getVersion().equals(Version.emptyVersion)) {
					softwareMetadata.remove(md);
					if(softwareMetadata.isEmpty())
						softwareMetadata = null;
				} else {
					md.setFeatured(false);
				}
			}
		} else 
			// clear featured flag for a specific ones
			for (MarketplaceCatalogSoftware software : featuredSoftwares) {
				// softwareMetadata may have become null in an earlier pass. The entry is then
				// skipped.
				if(softwareMetadata==null)
					continue;
				// Iterates over a copy because entries are removed from softwareMetadata inside the
				// loop; every entry with the ID is cleared, one per version.
				for (MarketplaceCatalogSoftwareMetadata md : new TreeSet<MarketplaceCatalogSoftwareMetadata>(softwareMetadata)) {
					if(md.getId().equals(software.getId())) {
						if(md.getVersion().equals(Version.emptyVersion)) {
							softwareMetadata.remove(md);
							if(softwareMetadata.isEmpty())
								softwareMetadata = null;						
						} else
							md.setFeatured(false);
					}
				}
			}
	}
	
	/**
	 * Returns the first entry in the set's order with an equal id, or null. When several versions
	 * share the id, that order decides which one is returned.
	 */
	public MarketplaceCatalogSoftwareMetadata getSoftwareMetadataFor(String id) {
		if(softwareMetadata==null)
			return null;
		
		for (MarketplaceCatalogSoftwareMetadata md : softwareMetadata) {
			if(md.getId().equals(id))
				return md;
		}
		
		return null;
	}
	
	public SortedSet<? extends SecureCatalogSoftwareMeta> getSoftwareMetaFromCatalog() {
		return softwareMetadata;
	}
	
	/**
	 * The manual-featuring flags count as equal whenever both are present, whatever their values;
	 * the other fields are compared by value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MarketplaceCatalog))
			return false;
		MarketplaceCatalog other = (MarketplaceCatalog) obj;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		if (manualFeaturedSoftwareOnly == null) {
			if (other.manualFeaturedSoftwareOnly != null)
				return false;
		} else {
			if(other.manualFeaturedSoftwareOnly == null)
				return false;
		}
		if (software == null) {
			if (other.software != null)
				return false;
		} else if (!software.equals(other.software))
			return false;
		if (softwareMetadata == null) {
			if (other.softwareMetadata != null)
				return false;
		} else if (!softwareMetadata.equals(other.softwareMetadata))
			return false;
		return true;
	}
}
