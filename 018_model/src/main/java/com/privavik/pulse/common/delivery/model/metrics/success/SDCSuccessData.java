/*
 * Serves as the root of one success-data XML document. It groups eight nested sections and a
 * timestamp, which JAXB reads and writes through the annotated getters. initializeSuccessData
 * prepares a fresh instance by stamping the current time and setting an inherited non-versioned
 * path. The sections are then filled through the setters. doReload lets an existing instance take
 * over another instance's content in place, so holders of the existing reference see the new data.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * propOrder lists the eight element properties in output order. timestamp is left out because it
 * maps to an attribute. JAXB rejects a propOrder that omits an element property or names an
 * unknown one.
 */
@XmlRootElement(name = "success-data")
@XmlType(propOrder = {"serverData", "hubData", "adminData", "globalData", "globalInstallData", "softwareData", "installPackData", "integrationsData"})
@MetaDataPath(base="metrics", name="success-data.xml", nesting=0, singleFile=true)
public class SDCSuccessData extends ImmutableModelObject {
	// Written as an attribute of the root element through getTimestamp. It is set by
	// initializeSuccessData or setTimestamp and copied by doReload.
	private long timestamp;
	private SDCSuccessServerData serverData;
	private SDCSuccessDeliveryHubData hubData;
	private SDCSuccessAdministrationData adminData;
	private SDCSuccessGlobalCountsData globalData;
	private SDCSuccessGlobalnstallsData globalInstallData;
	private SDCSuccessSoftwaresCountData softwareData;
	private SDCSuccessInstalledPacksData installPackData;
	private SDCSuccessIntegrationsData integrationsData;

	@XmlElement(name = "server")
	public SDCSuccessServerData getServerData() {
		return serverData;
	}
	public void setServerData(SDCSuccessServerData serverData) {
		this.serverData = serverData;
	}
	@XmlElement(name = "sdc")
	public SDCSuccessDeliveryHubData getHubData() {
		return hubData;
	}
	public void setHubData(SDCSuccessDeliveryHubData hubData) {
		this.hubData = hubData;
	}
	@XmlElement(name = "administration")
	public SDCSuccessAdministrationData getAdminData() {
		return adminData;
	}
	public void setAdminData(SDCSuccessAdministrationData adminData) {
		this.adminData = adminData;
	}
	@XmlElement(name = "global-counts")
	public SDCSuccessGlobalCountsData getGlobalData() {
		return globalData;
	}
	public void setGlobalData(SDCSuccessGlobalCountsData globalData) {
		this.globalData = globalData;
	}
	@XmlElement(name = "global-installs")	
	public SDCSuccessGlobalnstallsData getGlobalInstallData() {
		return globalInstallData;
	}
	public void setGlobalInstallData(SDCSuccessGlobalnstallsData globalInstallData) {
		this.globalInstallData = globalInstallData;
	}
	@XmlElement(name = "software-counts")		
	public SDCSuccessSoftwaresCountData getSoftwareData() {
		return softwareData;
	}
	public void setSoftwareData(SDCSuccessSoftwaresCountData softwareData) {
		this.softwareData = softwareData;
	}
	@XmlElement(name = "installed-packs")			
	public SDCSuccessInstalledPacksData getInstallPackData() {
		return installPackData;
	}
	public void setInstallPackData(SDCSuccessInstalledPacksData installPackData) {
		this.installPackData = installPackData;
	}
	
	@XmlElement(name = "integrations")				
	public SDCSuccessIntegrationsData getIntegrationsData() {
		return integrationsData;
	}
	
	public void setIntegrationsData(SDCSuccessIntegrationsData integrationsData) {
		this.integrationsData = integrationsData;
	}

	// Copies each of the nine fields from source by reference, so both objects then share the same
	// section instances. source must be an SDCSuccessData, or the cast throws ClassCastException.
	@Override
	public void doReload(ImmutableModelObject source) {
		SDCSuccessData sdc = (SDCSuccessData) source;

		this.adminData = sdc.adminData;
		this.globalData = sdc.globalData;
		this.globalInstallData = sdc.globalInstallData;
		this.hubData = sdc.hubData;
		this.installPackData = sdc.installPackData;
		this.integrationsData = sdc.integrationsData;
		this.serverData = sdc.serverData;
		this.softwareData = sdc.softwareData;
		this.timestamp = sdc.timestamp;
	}
	
	// Records the current time in milliseconds since the epoch and passes the path /metrics to the
	// inherited setNonVCPath.
	public void initializeSuccessData() {
		this.timestamp = System.currentTimeMillis();
		setNonVCPath(new Path("/metrics"));
	}

	// No section is checked, so every instance, even one with all sections null, validates as OK.
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
	
	@XmlAttribute(name = "timestamp")
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
