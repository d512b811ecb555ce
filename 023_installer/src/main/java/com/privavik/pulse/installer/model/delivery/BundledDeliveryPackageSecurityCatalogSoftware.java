/*
 * Implements the catalog software interface by storing type, source and id, without keeping
 * install counts. Instances are compared with any SecureCatalogSoftware through its getters, and
 * equals and hashCode use the same three fields.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.Objects;

public class BundledDeliveryPackageSecurityCatalogSoftware implements Comparable<SecureCatalogSoftware>, SecureCatalogSoftware {
	
	private SecureCatalogSoftwareType type;
	/**
	 * Backs getSource and setSource.
	 */
	private String packOrLibraryID; 
	private String softwareID;
	
	public SecureCatalogSoftwareType getType() {
		return type;
	}
	
	public void setType(SecureCatalogSoftwareType type) {
		this.type = type;
	}
	
	public String getSource() {
		return packOrLibraryID;
	}
	
	public void setSource(String source) {
		this.packOrLibraryID = source;
	}
	
	public String getId() {
		return softwareID;
	}
	
	public void setId(String id) {
		this.softwareID = id;
	}

	//compare in the following order , type, source and id
	public int compareTo(SecureCatalogSoftware other) {

		// type, packOrLibraryID and softwareID must be non-null on this object, while the other
		// side's values are read through its getters.
		if(this == other) {
			return 0;
		}
		//compare type first
		int result = this.type.compareTo(other.getType());
		if (result != 0) {
			return result;
		}
		
		//compare source (packOrLibraryID) second
		result = this.packOrLibraryID.compareTo(other.getSource());
		if (result != 0){
			return result;
		}
		
		return this.softwareID.compareTo(other.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BundledDeliveryPackageSecurityCatalogSoftware ) {
			// Equality requires the same class and a zero comparison, which keeps it consistent
			// with hashCode over type, source and id.
			if (compareTo((BundledDeliveryPackageSecurityCatalogSoftware)obj ) == 0) {
				return true;
			} 
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, packOrLibraryID, softwareID);
	}

	/**
	 * Install counts are accepted and discarded, and both getters return null.
	 */
	@Override
	public void setInstalls(Integer installs) {
		//installs are not stored
	}

	@Override
	public Integer getInstalls() {
		//installs are not stored
		return null;
	}

	@Override
	public void setInstallsRecent(Integer startsRecent) {
		//recent installs are not stored
	}

	@Override
	public Integer getInstallsRecent() {
		//recent installs are not stored
		return null;
	}

}
