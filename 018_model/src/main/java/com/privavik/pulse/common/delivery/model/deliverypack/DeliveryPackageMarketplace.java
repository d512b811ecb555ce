/*
 * Carries a marketplace id and an optional disabled flag for a delivery package, mapped to the
 * "marketplace" XML attribute and the "disabled" element.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DeliveryPackageMarketplace extends ModelObject implements
		Cloneable {

	private FlagValue disabled;
	private String marketplaceId;

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	/**
	 * True whenever a disabled value is present, whatever that value holds.
	 */
	public boolean hasDisabled()
	{
		return disabled != null;
	}
	
	public void setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
	}

	@XmlAttribute(name = "marketplace")
	public String getMarketplaceId() {
		return marketplaceId;
	}

	/**
	 * Only the presence of disabled is compared, never its value. A missing marketplaceId equals
	 * only another missing one.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DeliveryPackageMarketplace)) {
			return false;
		}
		
		DeliveryPackageMarketplace other = (DeliveryPackageMarketplace) obj;

		if (this.disabled != null) {
			if (other.disabled == null)
				return false;
		} else {
			if (other.disabled != null)
				return false;
		}
		
		if (marketplaceId == null ? other.marketplaceId != null : !marketplaceId.equals(other.marketplaceId))
			return false;
		
		return true;
	}

	/**
	 * Builds a fresh instance instead of calling super.clone, so it never throws; the copy holds
	 * the same FlagValue reference as the original rather than a copy of it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DeliveryPackageMarketplace result = new DeliveryPackageMarketplace();
		result.setDisabled( this.disabled );
		result.setMarketplaceId( this.getMarketplaceId() );
		return result;
	}
}
