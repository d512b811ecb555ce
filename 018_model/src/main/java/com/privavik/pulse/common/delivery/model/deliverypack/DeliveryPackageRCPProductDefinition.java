/*
 * Records an RCP package's custom product definition, written as path and checksum attributes in
 * the model's XML. It defines no ordering. Equality and hashing both use path and checksum, so a
 * new checksum for the same path makes the definitions unequal.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The custom product definition uploaded for an RCP package: its path in the package content
 * (productdef/custom.product) and its checksum. Equal when both are.
 */
public class DeliveryPackageRCPProductDefinition extends ModelObject {

	private String path;
	private String checksum;

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DeliveryPackageRCPProductDefinition))
			return false;
		DeliveryPackageRCPProductDefinition other = (DeliveryPackageRCPProductDefinition) obj;
		// Each field goes through CompareUtil.equalsWithNull, which accepts nullable values, and
		// both fields must match.
		return CompareUtil.equalsWithNull(path, other.path) && CompareUtil.equalsWithNull(checksum, other.checksum);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, weighting checksum by 13, so equal definitions
		// hash alike; a null field adds 0, so a null path and null checksum give 0.
		return (path == null ? 0 : path.hashCode()) + 13 * (checksum == null ? 0 : checksum.hashCode());
	}
}
