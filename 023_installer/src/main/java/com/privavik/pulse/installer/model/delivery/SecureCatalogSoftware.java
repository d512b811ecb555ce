/*
 * Describes a catalog software entry by type, source and ID, with settable counts of total and
 * recent installs.
 */
package com.privavik.pulse.installer.model.delivery;

public interface SecureCatalogSoftware {

	SecureCatalogSoftwareType getType();

	String getSource();

	String getId();
	
	public void setInstalls(Integer installs);

	public Integer getInstalls();

	public void setInstallsRecent(Integer installsRecent);

	public Integer getInstallsRecent();
}
