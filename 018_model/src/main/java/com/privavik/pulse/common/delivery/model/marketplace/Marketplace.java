/*
 * Holds a versioned marketplace in JAXB form, with an id, branding, the ids of included
 * marketplaces and a catalog, whose XML properties are written in alphabetical order. The branding
 * keeps a back-reference to this object, set in setBranding and doReload, and uses it to read
 * image streams through this object's content provider. Sorting goes by branding name, then id,
 * while equality goes by id alone.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name="marketplace")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base="metavc/marketplace", nesting=1, name="marketplace.xml")
public class Marketplace extends VersionedModelObject implements Comparable<Marketplace> {
	private String id;
	
	private MarketplaceBranding branding;
	
	private SortedSet<String> includedMarketplaces;
	
	private MarketplaceCatalog catalog;

	@XmlAttribute(name="id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name="branding")
	public MarketplaceBranding getBranding() {
		return branding;
	}

	/**
	 * The branding must not be null, because its parent is set right away.
	 */
	public void setBranding(MarketplaceBranding branding) {
		this.branding = branding;
		this.branding.setParent(this);
	}

	@XmlElementWrapper(name="included-marketplaces")
	@XmlElement(name="marketplace-reference")
	public SortedSet<String> getIncludedMarketplaces() {
		return includedMarketplaces;
	}

	public void setIncludedMarketplaces(SortedSet<String> includedMarketplaces) {
		this.includedMarketplaces = includedMarketplaces;
	}

	@XmlElement(name="catalog")
	public MarketplaceCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(MarketplaceCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Appends a slash to the id, so id "main" gives the path "main/".
	 */
	@Override
	public String getRelativeVCPathUnderBase() {
		return getId()+"/";
	}

	/**
	 * Takes over every field of the freshly loaded copy, including its deleted state. The loaded
	 * branding is repointed at this object first, so its image streams resolve through this
	 * instance and not the discarded copy.
	 */
	@Override
	public void doReload(VersionedModelObject reloaded) {
		Marketplace loadedMarketplace = (Marketplace)reloaded;
		
		this.id = loadedMarketplace.id;

		loadedMarketplace.branding.setParent(this);
		this.branding = loadedMarketplace.branding;

		this.includedMarketplaces = loadedMarketplace.includedMarketplaces;
		this.catalog = loadedMarketplace.catalog;

		setDeleted(loadedMarketplace.isDeleted());
	}

	/**
	 * Always reports OK, since no field is checked.
	 */
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	/**
	 * Compares branding names with the alphanumeric comparator, then ids, so both objects need a
	 * branding. For example, names "Shop 2" and "Shop 10" order 2 before 10 under that comparator,
	 * and the id settles equal names.
	 */
	@Override
	public int compareTo(Marketplace o) {
		if(this==o)
			return 0;
		
		int cmp = AlphanumericComparator.compareAlphanum(getBranding().getName(), o.getBranding().getName());
		if(cmp!=0)
			return cmp;
		
		cmp = CompareUtil.nullSafeCompare(getId(), o.getId());
		if(cmp!=0)
			return cmp;
		
		return 0;		
	}
	
	/**
	 * Two marketplaces are equal when their ids compare as 0, whatever their branding or catalog.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj==null)
			return false;

		if(!(obj instanceof Marketplace))
			return false;
		
		Marketplace other = (Marketplace)obj;
		if(CompareUtil.nullSafeCompare(getId(), other.getId())==0)
			return true;
		
		return false;
	}
}
