/*
 * Holds the server's runtime settings, which JAXB reads from a runtime root element in the single
 * system-config file server-runtime.xml. Most switches are optional FlagValue elements, and their
 * has... methods test only whether the element is present. Numeric cache and timeout settings stay
 * 0 when absent. doReload swaps in every field of a freshly loaded instance. The lookup helpers
 * pick a web mapping, an Eclipse target or a disk requirement out of the loaded collections.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

@XmlRootElement( name = "runtime")
@MetaDataPath( base = "system-config", name = "server-runtime.xml", nesting = 0, singleFile = true )
public class ServerRuntime extends ImmutableModelObject {

	/**
	 * Optional flag elements; each has... method reports only whether the element was present,
	 * never what it contains.
	 */
	private FlagValue externalUserLogin;
	private FlagValue externalUserLookup;
	private FlagValue externalAdministratorPermissions;
	/**
	 * Nested settings objects, each null when its element is absent. Of these, only
	 * signingKeystore has a has... check.
	 */
	private ServerRuntimeKeystore signingKeystore;
	private ServerRuntimeWindowsSigning windowsSigning;
	private ServerRuntimeOSXSigning osxSigning;
	private List<ConsoleNotification> consoleNotifications;
	private String deploymentQualifier;

	private ServerRuntimeWebMappings webMappings;

	/**
	 * Maps to the loop-back-disabled element, which a system property can override; see
	 * hasSkipLoopBackCheck.
	 */
	private FlagValue skipLoopBackCheck;
	// Disk Space Check Properties
	private List<ClientActionDiskRequirement> clientActionDiskRequirements;
	private FlagValue diskSpaceCheckDisabled;
	private FlagValue introductionPagesDisabled;
	

	private FlagValue packInstallDisabled;
	/**
	 * Comes from the get-packs-url attribute on the root element rather than a child element, and
	 * is null when absent.
	 */
	private String getPacksUrl;

	/**
	 * Cache tuning values read from the in-memory-..., total-... and weighting elements. Each
	 * stays 0 (or 0.0) when its element is missing, and no range is checked here.
	 */
	private int priorityBucketInMemoryEntrySize;
	private int priorityBucketMemoryUsedLimit;
	private int normalBucketInMemoryEntrySize;
	private int totalMemoryUsedLimit;
	private int totalCached;
	private double hourlyWeightingMultiplier;
	private double removeFromCacheWeighting;
	private int packageUpdateTransmissionLimit;

	/**
	 * When sorted by EclipseVersion's natural order, lookups walk from the highest eclipse version
	 * down.
	 */
	private SortedSet<EclipseVersion> eclipseVersions;
	
	private FlagValue sdcSuccess;
	
	private FlagValue disableSuccessProgram;

	/**
	 * Comes from admin-console-timeout and stays 0 when absent; no unit is fixed here.
	 */
	private long adminConsoleTimeOut;

	private ServerRuntimeAdminConsoleSystemProperties serverRuntimeSystemProperties;
	private ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins;

	private ServerRuntimeGlobalMapping globalMapping;

	/**
	 * Replaces this object's state field by field with the values of source, so code holding this
	 * instance sees the reloaded settings. source must be a ServerRuntime, or the cast throws
	 * ClassCastException. Lists, sets and nested objects are shared by reference with source, not
	 * copied. Any field added to the class must also be assigned here, or a reload silently keeps
	 * the old value.
	 */
	@Override
	public void doReload( ImmutableModelObject source ) {
		ServerRuntime other = (ServerRuntime) source;
		this.signingKeystore = other.signingKeystore;
		this.externalUserLogin = other.externalUserLogin;
		this.externalUserLookup = other.externalUserLookup;
		this.externalAdministratorPermissions = other.externalAdministratorPermissions;
		this.windowsSigning = other.windowsSigning;
		this.osxSigning = other.osxSigning;
		this.consoleNotifications = other.consoleNotifications;
		this.deploymentQualifier = other.deploymentQualifier;
		this.webMappings = other.webMappings;
		this.skipLoopBackCheck = other.skipLoopBackCheck;
		this.packInstallDisabled = other.packInstallDisabled;
		this.getPacksUrl = other.getPacksUrl;
		
		this.priorityBucketInMemoryEntrySize = other.priorityBucketInMemoryEntrySize;
		this.priorityBucketMemoryUsedLimit = other.priorityBucketMemoryUsedLimit;
		this.normalBucketInMemoryEntrySize = other.normalBucketInMemoryEntrySize;
		this.totalMemoryUsedLimit = other.totalMemoryUsedLimit;
		this.totalCached = other.totalCached;
		this.hourlyWeightingMultiplier = other.hourlyWeightingMultiplier;
		this.removeFromCacheWeighting = other.removeFromCacheWeighting;
		this.packageUpdateTransmissionLimit = other.packageUpdateTransmissionLimit;
		this.eclipseVersions = other.eclipseVersions;
		this.clientActionDiskRequirements = other.clientActionDiskRequirements;
		this.diskSpaceCheckDisabled = other.diskSpaceCheckDisabled;
		this.introductionPagesDisabled = other.introductionPagesDisabled;
		
		this.sdcSuccess = other.sdcSuccess;
		
		this.disableSuccessProgram = other.disableSuccessProgram;
		
		this.adminConsoleTimeOut = other.adminConsoleTimeOut;
		
		this.serverRuntimeSystemProperties = other.serverRuntimeSystemProperties;
		
		this.deliveryRuntimePlugins = other.deliveryRuntimePlugins;
		
		this.globalMapping = other.globalMapping;
	}

	/**
	 * Checks no field, so any loaded content is reported as valid.
	 */
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public boolean hasSigningKeystore() {
		return signingKeystore != null;
	}

	@XmlElement( name = "signing-keystore")
	public ServerRuntimeKeystore getSigningKeystore() {
		return signingKeystore;
	}

	public void setSigningKeystore( ServerRuntimeKeystore signingKeystore ) {
		this.signingKeystore = signingKeystore;
	}
	
	public void setExternalUserLogin( FlagValue externalUserLogin ) {
		this.externalUserLogin = externalUserLogin;
	}
	
	@XmlElement(name = "external-user-login")
	public FlagValue getExternalUserLogin() {
		return externalUserLogin;
	}
	
	public boolean hasExternalUserLogin() {
		return externalUserLogin != null;
	}
	
	@XmlElement(name = "external-user-lookup")
	public FlagValue getExternalUserLookup() {
		return externalUserLookup;
	}
	
	public boolean hasExternalUserLookup() {
		return externalUserLookup != null;
	}
	
	public void setExternalUserLookup( FlagValue externalUserLookup ) {
		this.externalUserLookup = externalUserLookup;
	}
	
	public void setExternalAdministratorPermissions( FlagValue externalAdministratorPermissions ) {
		this.externalAdministratorPermissions = externalAdministratorPermissions;
	}
	
	@XmlElement(name = "external-administrator-permissions")
	public FlagValue getExternalAdministratorPermissions() {
		return externalAdministratorPermissions;
	}
	
	public boolean hasExternalAdministratorPermissions() {
		return externalAdministratorPermissions != null;
	}	

	@XmlElement( name = "pack-install-disabled" )
	public FlagValue getPackInstallDisabled() {
		return packInstallDisabled;
	}	
	
	public void setPackInstallDisabled(FlagValue packInstallDisabled) {
		this.packInstallDisabled = packInstallDisabled;
	}
	
	public boolean hasPackInstallDisabled() {
		return packInstallDisabled != null;
	}
	
	@XmlElement( name = "loop-back-disabled" )
	public FlagValue getSkipLoopBackCheck() {
		return skipLoopBackCheck;
	}
	
	public void setSkipLoopBackCheck( FlagValue loopBackDisabled ) {
		this.skipLoopBackCheck = loopBackDisabled;
	}
	
	/**
	 * The system property sdc.skip.loopback.check wins when it is exactly "true" or "false"; the
	 * comparison is case-sensitive. Any other value, or no property, falls back to whether
	 * loop-back-disabled was present. For example, -Dsdc.skip.loopback.check=false returns false
	 * even with the element set, while "TRUE" is ignored.
	 */
	public boolean hasSkipLoopBackCheck() {
		String flag = System.getProperty( "sdc.skip.loopback.check" );
		if ("false".equals( flag ) ) {
			return false;
		}
		if ("true".equals( flag ) ) {
			return true;
		}
		return skipLoopBackCheck != null;
	}	
	
	@XmlElement(name = "windows-signing")
	public ServerRuntimeWindowsSigning getWindowsSigning() {
		return windowsSigning;
	}
	
	public void setWindowsSigning( ServerRuntimeWindowsSigning windowsSigning ) {
		this.windowsSigning = windowsSigning;
	}
	
	@XmlElement(name = "osx-signing")
	public ServerRuntimeOSXSigning getOSXSigning() {
		return osxSigning;
	}

	public void setOSXSigning(ServerRuntimeOSXSigning osxSigning) {
		this.osxSigning = osxSigning;
	}

	@XmlElementWrapper( name = "console-notifications")
	@XmlElement( name = "notification")
	public List<ConsoleNotification> getConsoleNotifications() {
		return consoleNotifications;
	}

	public void setConsoleNotifications( List<ConsoleNotification> consoleNotifications ) {
		this.consoleNotifications = consoleNotifications;
	}

	
	@XmlAttribute( name = "deployment-qualifier")
	public String getDeploymentQualifier() {
		return deploymentQualifier;
	}

	public void setDeploymentQualifier( String deploymentQualifier ) {
		this.deploymentQualifier = deploymentQualifier;
	}
	
	@XmlAttribute( name = "get-packs-url")
	public String getGetPacksUrl() {
		return getPacksUrl;
	}

	public void setGetPacksUrl( String getPacksUrl ) {
		this.getPacksUrl = getPacksUrl;
	}

	@XmlElement( name = "web-mappings" )
	public ServerRuntimeWebMappings getWebMappings() {
		return webMappings;
	}

	public void setWebMappings( ServerRuntimeWebMappings webMappings ) {
		this.webMappings = webMappings;
	}
	
	/**
	 * Returns null when no web-mappings element was loaded. Otherwise ServerRuntimeWebMappings
	 * chooses the mapping for the given type.
	 */
	public ServerRuntimeWebMapping getWebMappingFor( WSType webServiceType ) {
		if( webMappings == null ) return null;
		return webMappings.getWebMappingFor( webServiceType );
	}

	@XmlElement( name = "in-memory-priority-bucket-entry-size" )
	public int getPriorityBucketInMemoryEntrySize() {
		return priorityBucketInMemoryEntrySize;
	}

	public void setPriorityBucketInMemoryEntrySize( int priorityBucketInMemoryEntrySize ) {
		this.priorityBucketInMemoryEntrySize = priorityBucketInMemoryEntrySize;
	}

	@XmlElement( name = "in-memory-priority-bucket-size-limit" )
	public int getPriorityBucketMemoryUsedLimit() {
		return priorityBucketMemoryUsedLimit;
	}

	public void setPriorityBucketMemoryUsedLimit( int priorityBucketMemoryUsedLimit ) {
		this.priorityBucketMemoryUsedLimit = priorityBucketMemoryUsedLimit;
	}

	@XmlElement( name = "in-memory-normal-bucket-entry-size" )
	public int getNormalBucketInMemoryEntrySize() {
		return normalBucketInMemoryEntrySize;
	}

	public void setNormalBucketInMemoryEntrySize( int normalBucketInMemoryEntrySize ) {
		this.normalBucketInMemoryEntrySize = normalBucketInMemoryEntrySize;
	}

	@XmlElement( name = "total-memory-used-limit" )
	public int getTotalMemoryUsedLimit() {
		return totalMemoryUsedLimit;
	}

	public void setTotalMemoryUsedLimit( int totalMemoryUsedLimit ) {
		this.totalMemoryUsedLimit = totalMemoryUsedLimit;
	}

	@XmlElement( name = "total-cached" )
	public int getTotalCached() {
		return totalCached;
	}

	public void setTotalCached( int totalCached ) {
		this.totalCached = totalCached;
	}

	@XmlElement( name = "hourly-weighting-multiplier" )
	public double getHourlyWeightingMultiplier() {
		return hourlyWeightingMultiplier;
	}

	public void setHourlyWeightingMultiplier( double hourlyWeightingMultiplier ) {
		this.hourlyWeightingMultiplier = hourlyWeightingMultiplier;
	}

	/**
	 * The XML element is remove-weighting-threshold, though the property is named
	 * removeFromCacheWeighting.
	 */
	@XmlElement( name = "remove-weighting-threshold" )
	public double getRemoveFromCacheWeighting() {
		return removeFromCacheWeighting;
	}

	public void setRemoveFromCacheWeighting( double removeFromCacheWeighting ) {
		this.removeFromCacheWeighting = removeFromCacheWeighting;
	}

	@XmlElement( name = "package-update-transmission-limit" )
	public int getPackageUpdateTransmissionLimit() {
		return packageUpdateTransmissionLimit;
	}

	public void setPackageUpdateTransmissionLimit( int packageUpdateTransmissionLimit ) {
		this.packageUpdateTransmissionLimit = packageUpdateTransmissionLimit;
	}

	/**
	 * Uses the same eclipse-targets/version layout as the EclipseTargets root element, nested here
	 * inside runtime.
	 */
	@XmlElementWrapper( name = "eclipse-targets")
	@XmlElement( name = "version")
	public SortedSet<EclipseVersion> getEclipseTargets() {
		return eclipseVersions;
	}
	
	public void setEclipseTargets( SortedSet<EclipseVersion> eclipseVersions ) {
		this.eclipseVersions = eclipseVersions;
	}
	
	/**
	 * Matches in two passes. The first pass returns the first entry whose platform or SWT version
	 * equals the given one; because entries are checked one by one, an earlier SWT match beats a
	 * later platform match. Only if that pass finds nothing does the second pass return the first
	 * entry with an equal OSGi version. Null arguments are skipped, not matched. For example, with
	 * entries A (platform 3.7) then B (swt 4.2), asking with platform 4.0 and swt 4.2 returns B.
	 * The result is null when the set is null or nothing matches.
	 */
	public EclipseVersion getEclipseVersionFor( Version platformVersion, Version swtVersion, Version osgiVersion ) {
		if( eclipseVersions == null ) return null;
		
		for(Iterator iter = eclipseVersions.iterator();iter.hasNext();) {
			EclipseVersion version = (EclipseVersion)iter.next();
			if( platformVersion != null && platformVersion.equals(version.getPlatformVersion() ) ) {
				return version;
			}
			if( swtVersion != null && swtVersion.equals( version.getSWTVersion() ) ) {
				return version;
			}
		}

		// try with OSGi
		
		for(Iterator iter = eclipseVersions.iterator();iter.hasNext();) {
			EclipseVersion version = (EclipseVersion)iter.next();
			
			// Reached only when no platform or SWT version matched, so an OSGi match never
			// overrides one of those.
			if( osgiVersion != null && osgiVersion.equals( version.getOsgiVersion() ) ) {
				return version;
			}
		}			

		return null;
	}
	
	/**
	 * Unlike the hyphenated names elsewhere, this element is spelled sdcSuccess, and the XML must
	 * use that exact name.
	 */
	@XmlElement( name = "sdcSuccess")
	public FlagValue getSdcSuccess() {
		return sdcSuccess;
	}

	public void setSdcSuccess( FlagValue sdcSuccess ) {
		this.sdcSuccess = sdcSuccess;
	}	
	
	public boolean hasSdcSuccess() {
		return sdcSuccess != null;
	}
	
	@XmlElement( name = "disable-success-program" )
	public FlagValue getDisableSuccessProgram() {
		return disableSuccessProgram;
	}	
	
	public void setDisableSuccessProgram( FlagValue disableSuccessProgram ) {
		this.disableSuccessProgram = disableSuccessProgram;
	}
	
	public boolean hasDisableSuccessProgram() {
		return disableSuccessProgram != null;
	}
	
	@XmlElementWrapper( name = "client-action-disk-requirements") 
	@XmlElement( name = "disk-requirement")
	public List<ClientActionDiskRequirement> getClientActionDiskRequirements() {
		return clientActionDiskRequirements;
	}

	public void setClientActionDiskRequirements( List<ClientActionDiskRequirement> clientActionDiskRequirements ) {
		this.clientActionDiskRequirements = clientActionDiskRequirements;
	}

	/**
	 * Returns the first configured requirement whose kind is the given constant; identity
	 * comparison is exact for enum values. A list holding the same kind twice only ever yields the
	 * earlier entry. The result is null when the list is null, empty or lacks that kind, and null
	 * carries no default. The kind's defaults come from the one-argument
	 * ClientActionDiskRequirement constructor instead.
	 */
	public ClientActionDiskRequirement getDiskRequirementFor( ClientActionDiskRequirementKind kind ) {
		if ( this.clientActionDiskRequirements == null || this.clientActionDiskRequirements.isEmpty() ) {
			return null;
		}
		for( Iterator<ClientActionDiskRequirement> iterator = this.clientActionDiskRequirements.iterator(); iterator.hasNext(); ) {
			ClientActionDiskRequirement req = iterator.next();
			if ( req.getKind() == kind ) {
				return req;
			}
		}
		return null;		
	}
	
	@XmlElement( name = "disk-space-check-disabled" )
	public FlagValue getDiskSpaceCheckDisabled() {
		return diskSpaceCheckDisabled;
	}	
	
	public void setDiskSpaceCheckDisabled(FlagValue diskSpaceCheckDisabled) {
		this.diskSpaceCheckDisabled = diskSpaceCheckDisabled;
	}
	
	public boolean hasDiskSpaceCheckDisabled() {
		return diskSpaceCheckDisabled != null;
	}	
	
	@XmlElement( name = "introduction-pages-disabled" )
	public FlagValue getIntroductionPagesDisabled() {
		return introductionPagesDisabled;
	}	
	
	public void setIntroductionPagesDisabled(FlagValue introductionPagesDisabled) {
		this.introductionPagesDisabled = introductionPagesDisabled;
	}
	
	public boolean hasIntroductionPagesDisabled() {
		return introductionPagesDisabled != null;
	}
	
	@XmlElement(name = "admin-console-timeout")
	public long getAdminConsoleTimeOut() {
		return adminConsoleTimeOut;
	}
	
	public void setAdminConsoleTimeOut( long adminConsoleTimeOut ) {
		this.adminConsoleTimeOut = adminConsoleTimeOut;
	}	
	
	
	/**
	 * The XML element is admin-console-vmargs, though the property is named
	 * serverRuntimeSystemProperties.
	 */
	@XmlElement(name = "admin-console-vmargs")
	public ServerRuntimeAdminConsoleSystemProperties getServerRuntimeSystemProperties() {
		return serverRuntimeSystemProperties;
	}
	
	public void setServerRuntimeSystemProperties( ServerRuntimeAdminConsoleSystemProperties systemProperties ) {
		this.serverRuntimeSystemProperties = systemProperties;
	}	

	@XmlElement(name = "delivery-runtime-plugins")
	public ServerRuntimeDeliveryRuntimePlugins getDeliveryRuntimePlugins() {
		return deliveryRuntimePlugins;
	}
	
	public void setDeliveryRuntimePlugins( ServerRuntimeDeliveryRuntimePlugins plugins ) {
		this.deliveryRuntimePlugins = plugins;
	}
	
	@XmlElement(name = "global-mapping")
	public ServerRuntimeGlobalMapping getGlobalMapping() {
		return globalMapping;
	}

	public void setGlobalMapping( ServerRuntimeGlobalMapping globalMapping ) {
		this.globalMapping = globalMapping;
	}
}
