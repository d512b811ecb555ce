/*
 * Stores type, source, id and an OSGi version for a catalog software entry, without keeping
 * install counts, and orders entries against any SecureCatalogSoftwareMeta by id and then version.
 */
package com.privavik.pulse.installer.model.delivery;

import org.osgi.framework.Version;

public class BundledDeliveryPackageSecurityCatalogSoftwareMeta implements SecureCatalogSoftwareMeta, Comparable<SecureCatalogSoftwareMeta> {
	
	private SecureCatalogSoftwareType type;
	private String source;
	private String id;
	private Version version;
	
	@Override
	public void setType(SecureCatalogSoftwareType type) {
		this.type = type;
	}

	@Override
	public SecureCatalogSoftwareType getType() {
		return type;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setId(String id) {
		this.id = id;	
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setVersion(Version version) {
		this.version = version;		
	}

	@Override
	public Version getVersion() {
		return version;
	}

	/**
	 * The install setters discard their values, and the getters report null.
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

	//compare in the following order , id and then version
	public int compareTo(SecureCatalogSoftwareMeta other) {
		if(this == other) {
			return 0;
		}
		//compare id first
		if (this.id==null) {
			// A null id on this side returns -1 even when the other id is also null; a non-null id
			// sorts after a null one.
			return -1;
		}
		if (this.id!=null && other.getId()==null) {
			return 1;
		}
		
		int result = this.id.compareTo(other.getId());
		if (result != 0){
			return result;
		}
		
		//compare version second
		if (this.version == null) {
			// Versions follow the same null rule and then OSGi Version ordering, where 1.2.0 sorts
			// before 1.10.0.
			return -1;
		}
		if (this.version != null && other.getVersion() == null) {
			return 1;
		}
		return this.version.compareTo(other.getVersion());		
	}
}
