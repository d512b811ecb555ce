/*
 * Holds the server runtime configuration as a JAXB-bound model object, annotated with a metadata
 * path naming "server-runtime.xml" under "system-config". Its annotated getters map each property
 * to an XML element or attribute of the "runtime" root, and the setters let the binder fill them.
 * doReload copies every field from another instance into this one, so an existing object can take
 * on freshly read values. The has* methods report whether optional flags are present, and three
 * lookup methods pick one entry from the web mappings, Eclipse targets or disk requirements.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * The binding goes through the annotated public getter and setter pairs rather than the private
 * fields, so a new property needs both an annotated getter and a setter.
 */
@XmlRootElement(name = "runtime")
@MetaDataPath(base = "system-config", name = "server-runtime.xml", nesting = 0, singleFile = true)
public class ServerRuntime extends ImmutableModelObject {

    /**
     * These FlagValue fields stay null unless their element is read or a setter is called, and the
     * matching has* methods test only that null state.
     */
    private FlagValue externalUserLogin;
    private FlagValue externalUserLookup;
    private FlagValue externalAdministratorPermissions;
    private ServerRuntimeKeystore signingKeystore;
    private ServerRuntimeWindowsSigning windowsSigning;
    private ServerRuntimeOSXSigning osxSigning;
    /**
     * Bound through the console-notifications wrapper in getConsoleNotifications; stays null
     * unless it is set, so callers must allow for a null list.
     */
    private List<ConsoleNotification> consoleNotifications;
    /**
     * Read from an attribute of the root element rather than from a child element, as is
     * getPacksUrl below.
     */
    private String deploymentQualifier;
    private ServerRuntimeWebMappings webMappings;
    private FlagValue skipLoopBackCheck;
  
    private List<ClientActionDiskRequirement> clientActionDiskRequirements;
    
    private FlagValue diskSpaceCheckDisabled;
    private FlagValue introductionPagesDisabled;
    
    private FlagValue packInstallDisabled;
    private String getPacksUrl;
    
    /**
     * These numeric settings have no presence check: if never set they keep the Java default of 0
     * or 0.0, and nothing in this class rejects negative or zero values.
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
     * The iteration order of this sorted set decides which entry getEclipseVersionFor returns when
     * several entries match.
     */
    private SortedSet<EclipseVersion> eclipseVersions;
    private FlagValue sdcSuccess;
    private FlagValue disableSuccessProgram;
    
    private long adminConsoleTimeOut;

    private ServerRuntimeAdminConsoleSystemProperties serverRuntimeSystemProperties;

    private ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins;

    /**
     * The no-argument constructor lets JAXB create the instance before calling the setters.
     */
    public ServerRuntime() {
        super();
    }

    /**
     * Assigns references, not copies, so lists, sets and nested objects end up shared by both
     * instances, and later changes to one are seen through the other.
     */
    @Override
    public void doReload(ImmutableModelObject mo) {
        // The cast throws ClassCastException if the argument is any other ImmutableModelObject
        // type.
        ServerRuntime cfg=(ServerRuntime) mo;
        signingKeystore = cfg.signingKeystore;
        externalUserLogin = cfg.externalUserLogin;
        externalUserLookup = cfg.externalUserLookup;
        externalAdministratorPermissions = cfg.externalAdministratorPermissions;
        windowsSigning = cfg.windowsSigning;
        osxSigning = cfg.osxSigning;
        this.consoleNotifications = cfg.consoleNotifications;
        this.deploymentQualifier = cfg.deploymentQualifier;
        this.webMappings = cfg.webMappings;
        this.skipLoopBackCheck = cfg.skipLoopBackCheck;
        this.packInstallDisabled = cfg.packInstallDisabled;
        this.getPacksUrl = cfg.getPacksUrl;
        
        this.priorityBucketInMemoryEntrySize = cfg.priorityBucketInMemoryEntrySize;
        this.priorityBucketMemoryUsedLimit = cfg.priorityBucketMemoryUsedLimit;
        this.normalBucketInMemoryEntrySize = cfg.normalBucketInMemoryEntrySize;
        this.totalMemoryUsedLimit = cfg.totalMemoryUsedLimit;
        this.totalCached = cfg.totalCached;
        this.hourlyWeightingMultiplier = cfg.hourlyWeightingMultiplier;
        this.removeFromCacheWeighting = cfg.removeFromCacheWeighting;
        this.packageUpdateTransmissionLimit = cfg.packageUpdateTransmissionLimit;
        this.eclipseVersions = cfg.eclipseVersions;
        this.clientActionDiskRequirements = cfg.clientActionDiskRequirements;
        this.diskSpaceCheckDisabled = cfg.diskSpaceCheckDisabled;
        
        this.introductionPagesDisabled = cfg.introductionPagesDisabled;
        
        this.sdcSuccess = cfg.sdcSuccess;
        this.disableSuccessProgram = cfg.disableSuccessProgram;
        this.adminConsoleTimeOut = cfg.adminConsoleTimeOut;
        this.serverRuntimeSystemProperties = cfg.serverRuntimeSystemProperties;
        this.deliveryRuntimePlugins = cfg.deliveryRuntimePlugins;
    }

    /**
     * Always reports OK, so no combination of values, missing or zero ones included, is rejected
     * at this point.
     */
    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }
    
    /**
     * True exactly when a keystore object has been set, either by the binder or through
     * setSigningKeystore.
     */
    public boolean hasSigningKeystore() {
        if(signingKeystore != null)
            return true;
        else
            return false;
    }

    @XmlElement(name = "signing-keystore")
    public ServerRuntimeKeystore getSigningKeystore() {
        return signingKeystore;
    }

    public void setSigningKeystore(ServerRuntimeKeystore signingKeystore) {
        this.signingKeystore = signingKeystore;
    }

    public void setExternalUserLogin(FlagValue value) {
        externalUserLogin = value;
    }

    @XmlElement(name = "external-user-login")
    public FlagValue getExternalUserLogin() {
        return externalUserLogin;
    }
    
    public boolean hasExternalUserLogin() {
        if(externalUserLogin != null)
            return true;
        else
            return false;
    }

    @XmlElement(name = "external-user-lookup")
    public FlagValue getExternalUserLookup() {
        return externalUserLookup;
    }
    
    public boolean hasExternalUserLookup() {
        if(externalUserLookup != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setExternalUserLookup(FlagValue externalUserLookup) {
        this.externalUserLookup = externalUserLookup;
    }

    public void setExternalAdministratorPermissions(FlagValue value) {
        externalAdministratorPermissions = value;
    }

    @XmlElement(name = "external-administrator-permissions")
    public FlagValue getExternalAdministratorPermissions() {
        return externalAdministratorPermissions;
    }
    
    public boolean hasExternalAdministratorPermissions() {
        if(externalAdministratorPermissions != null)
            return true;
        else
            return false;
    }
    
    @XmlElement(name = "pack-install-disabled")
    public FlagValue getPackInstallDisabled() {
        return packInstallDisabled;
    }

    public void setPackInstallDisabled(FlagValue value) {
        this.packInstallDisabled = value;
    }
    
    public boolean hasPackInstallDisabled() {
        if(packInstallDisabled != null)
            return true;
        else
            return false;
    }
    
    /**
     * The XML element is named "loop-back-disabled" even though the property is skipLoopBackCheck,
     * so the configuration file must use that element name.
     */
    @XmlElement(name = "loop-back-disabled")
    public FlagValue getSkipLoopBackCheck() {
        return skipLoopBackCheck;
    }

    public void setSkipLoopBackCheck(FlagValue skipLoopBackCheck) {
        this.skipLoopBackCheck = skipLoopBackCheck;
    }

    /**
     * The system property is read on each call and takes precedence in both directions. For
     * example, "false" returns false even when the element is configured, "true" returns true
     * without it, and any other value, including "TRUE" (equals is case-sensitive) or an unset
     * property, falls through to the configured field.
     */
    public boolean hasSkipLoopBackCheck() {
    	// A system property set at startup overrides the configured value.
    	if("false".equals(System.getProperty("sdc.skip.loopback.check"))) {
    		return false;
    	}
    	else if("true".equals(System.getProperty("sdc.skip.loopback.check"))) {
    		return true;
    	}
        else if(skipLoopBackCheck != null) {
        	return true;
        }
        else {
            return false;
        }
    }
    
    @XmlElement(name = "windows-signing")
    public ServerRuntimeWindowsSigning getWindowsSigning() {
        return windowsSigning;
    }
    
    public void setWindowsSigning(ServerRuntimeWindowsSigning windowsSigning) {
        this.windowsSigning = windowsSigning;
    }
    
    @XmlElement(name = "osx-signing")
    public ServerRuntimeOSXSigning getOSXSigning() {
        return osxSigning;
    }
    
    public void setOSXSigning(ServerRuntimeOSXSigning osxSigning) {
        this.osxSigning = osxSigning;
    }

    /**
     * Each list entry is written as a "notification" element inside a single
     * "console-notifications" wrapper element.
     */
    @XmlElementWrapper(name = "console-notifications")
    @XmlElement(name = "notification")
    public List<ConsoleNotification> getConsoleNotifications() {
        return consoleNotifications;
    }
    
    public void setConsoleNotifications(List<ConsoleNotification> consoleNotifications) {
        this.consoleNotifications = consoleNotifications;
    }
    
    @XmlAttribute(name = "deployment-qualifier")
    public String getDeploymentQualifier() {
        return deploymentQualifier;
    }
    
    public void setDeploymentQualifier(String deploymentQualifier) {
        this.deploymentQualifier = deploymentQualifier;
    }
    
    @XmlAttribute(name = "get-packs-url")
    public String getGetPacksUrl() {
        return getPacksUrl;
    }
    
    public void setGetPacksUrl(String getPacksUrl) {
        this.getPacksUrl = getPacksUrl;
    }

    @XmlElement(name = "web-mappings")
    public ServerRuntimeWebMappings getWebMappings() {
        return webMappings;
    }
    
    public void setWebMappings(ServerRuntimeWebMappings webMappings) {
        this.webMappings = webMappings;
    }
    
    /**
     * Returns null when no web-mappings element was configured; otherwise the selection for the
     * given type is left entirely to ServerRuntimeWebMappings.
     */
    public ServerRuntimeWebMapping getWebMappingFor(WSType type) {
        if(webMappings == null)
            return null;
        return webMappings.getWebMappingFor(type);
    }
    
    @XmlElement(name = "in-memory-priority-bucket-entry-size")
    public int getPriorityBucketInMemoryEntrySize() {
        return priorityBucketInMemoryEntrySize;
    }
    
    public void setPriorityBucketInMemoryEntrySize(int priorityBucketInMemoryEntrySize) {
        this.priorityBucketInMemoryEntrySize = priorityBucketInMemoryEntrySize;
    }
    
    @XmlElement(name = "in-memory-priority-bucket-size-limit")
    public int getPriorityBucketMemoryUsedLimit() {
        return priorityBucketMemoryUsedLimit;
    }
    
    public void setPriorityBucketMemoryUsedLimit(int priorityBucketMemoryUsedLimit) {
        this.priorityBucketMemoryUsedLimit = priorityBucketMemoryUsedLimit;
    }
    
    @XmlElement(name = "in-memory-normal-bucket-entry-size")
    public int getNormalBucketInMemoryEntrySize() {
        return normalBucketInMemoryEntrySize;
    }
    
    public void setNormalBucketInMemoryEntrySize(int normalBucketInMemoryEntrySize) {
        this.normalBucketInMemoryEntrySize = normalBucketInMemoryEntrySize;
    }
    
    @XmlElement(name = "total-memory-used-limit")
    public int getTotalMemoryUsedLimit() {
        return totalMemoryUsedLimit;
    }
    
    public void setTotalMemoryUsedLimit(int totalMemoryUsedLimit) {
        this.totalMemoryUsedLimit = totalMemoryUsedLimit;
    }
    
    @XmlElement(name = "total-cached")
    public int getTotalCached() {
        return totalCached;
    }
    
    public void setTotalCached(int totalCached) {
        this.totalCached = totalCached;
    }
    
    @XmlElement(name = "hourly-weighting-multiplier")
    public double getHourlyWeightingMultiplier() {
        return hourlyWeightingMultiplier;
    }
    
    public void setHourlyWeightingMultiplier(double hourlyWeightingMultiplier) {
        this.hourlyWeightingMultiplier = hourlyWeightingMultiplier;
    }
    
    @XmlElement(name = "remove-weighting-threshold")
    public double getRemoveFromCacheWeighting() {
        return removeFromCacheWeighting;
    }
    
    public void setRemoveFromCacheWeighting(double removeFromCacheWeighting) {
        this.removeFromCacheWeighting = removeFromCacheWeighting;
    }
 
    @XmlElement(name = "package-update-transmission-limit")
    public int getPackageUpdateTransmissionLimit() {
        return packageUpdateTransmissionLimit;
    }

    public void setPackageUpdateTransmissionLimit(int packageUpdateTransmissionLimit) {
        this.packageUpdateTransmissionLimit = packageUpdateTransmissionLimit;
    }
    
    /**
     * The property name used here is eclipseTargets, although the backing field is
     * eclipseVersions; each entry is written as a "version" element inside "eclipse-targets".
     */
    @XmlElementWrapper(name = "eclipse-targets")
    @XmlElement(name = "version")
    public SortedSet<EclipseVersion> getEclipseTargets() {
        return eclipseVersions;
    }
    
    public void setEclipseTargets(SortedSet<EclipseVersion> eclipseVersions) {
        this.eclipseVersions = eclipseVersions;
    }
    
    /**
     * Matching runs in two passes over the sorted set. The first pass returns the first entry
     * whose platform or SWT version equals the given one, and a null argument is skipped. Only if
     * that finds nothing does the OSGi version get a chance. For example, if entry A matches only
     * on OSGi and a later entry B matches on SWT, B is returned. With all three arguments null, or
     * no targets configured, the result is null.
     */
    public EclipseVersion getEclipseVersionFor(Version platformVersion, Version swtVersion, Version osgiVersion) {
        if(eclipseVersions == null)
            return null;
        for(EclipseVersion version : eclipseVersions) {
            if((platformVersion != null) && platformVersion.equals(version.getPlatformVersion()))
                return version;
            if((swtVersion != null) && swtVersion.equals(version.getSWTVersion()))
                return version;
        }
        // The OSGi comparison is a fallback only: it is reached after no entry matched by platform
        // or SWT version, so a platform or SWT match anywhere in the set takes precedence.
        for(EclipseVersion version : eclipseVersions) {
            if((osgiVersion != null) && osgiVersion.equals(version.getOsgiVersion()))
                return version;
        }
        return null;
    }

    /**
     * The element name "sdcSuccess" is camel case, unlike the hyphenated names of the other
     * elements.
     */
    @XmlElement(name="sdcSuccess")
    public FlagValue getSdcSuccess() {
        return sdcSuccess;
    }

    public void setSdcSuccess(FlagValue sdcSuccess) {
        this.sdcSuccess = sdcSuccess;
    }
    
    public boolean hasSdcSuccess() {
        if(sdcSuccess != null)
            return true;
        else
            return false;
    }
    
    @XmlElement(name="disable-success-program")
    public FlagValue getDisableSuccessProgram() {
        return disableSuccessProgram;
    }
    
    public void setDisableSuccessProgram(FlagValue disableSuccessProgram) {
        this.disableSuccessProgram = disableSuccessProgram;
    }
    
    public boolean hasDisableSuccessProgram() {
        if(disableSuccessProgram != null)
            return true;
        else
            return false;
    }
    
    /**
     * Each requirement is written as a "disk-requirement" element inside the
     * "client-action-disk-requirements" wrapper.
     */
    @XmlElementWrapper(name = "client-action-disk-requirements")
    @XmlElement(name = "disk-requirement")
    public List<ClientActionDiskRequirement> getClientActionDiskRequirements() {
        return this.clientActionDiskRequirements;
    }
    
    public void setClientActionDiskRequirements(List<ClientActionDiskRequirement> clientActionDiskRequirements) {
        this.clientActionDiskRequirements = clientActionDiskRequirements;
    }    
    
    /**
     * Returns the first requirement whose kind matches, so if two entries share a kind the later
     * one is never returned. A null or empty list, or no match, gives null.
     */
    public ClientActionDiskRequirement getDiskRequirementFor(ClientActionDiskRequirementKind kind) {
        
        if(this.clientActionDiskRequirements != null && !this.clientActionDiskRequirements.isEmpty()) {
            
            for(ClientActionDiskRequirement req : this.clientActionDiskRequirements) {
                
                // The comparison uses ==, so it matches only the very same kind reference; a null
                // kind argument matches an entry whose getKind returns null.
                if(req.getKind() == kind)
                    return req;
                
            }
            
        }
        return null;
    }
    
    @XmlElement(name="disk-space-check-disabled")
    public FlagValue getDiskSpaceCheckDisabled() {
        return diskSpaceCheckDisabled;
    }

    public void setDiskSpaceCheckDisabled(FlagValue diskSpaceCheckDisabled) {
        this.diskSpaceCheckDisabled = diskSpaceCheckDisabled;
    }
    
    public boolean hasDiskSpaceCheckDisabled() {
        if(diskSpaceCheckDisabled != null)
            return true;
        else
            return false;
    }

    @XmlElement(name="introduction-pages-disabled")
    public FlagValue getIntroductionPagesDisabled() {
        return introductionPagesDisabled;
    }

    public void setIntroductionPagesDisabled(FlagValue introductionPagesDisabled) {
        this.introductionPagesDisabled = introductionPagesDisabled;
    }
    
    public boolean hasIntroductionPagesDisabled() {
        if(introductionPagesDisabled != null)
            return true;
        else
            return false;
    }
    
    /**
     * A long read from the "admin-console-timeout" element. Its unit is not fixed here, and it
     * stays 0 if the element is absent.
     */
    @XmlElement(name="admin-console-timeout")
    public long getAdminConsoleTimeOut() {
        return adminConsoleTimeOut;
    }

    public void setAdminConsoleTimeOut(long adminConsoleTimeOut) {
        this.adminConsoleTimeOut = adminConsoleTimeOut;
    }

    /**
     * The property name differs from its element "admin-console-vmargs", and the value is null
     * unless that element is present or set.
     */
    @XmlElement(name="admin-console-vmargs")
    public ServerRuntimeAdminConsoleSystemProperties getServerRuntimeSystemProperties() {
        return serverRuntimeSystemProperties;
    }

    public void setServerRuntimeSystemProperties(ServerRuntimeAdminConsoleSystemProperties serverRuntimeSystemProperties) {
        this.serverRuntimeSystemProperties = serverRuntimeSystemProperties;
    }

    /**
     * Null unless the "delivery-runtime-plugins" element is present or the setter is called, so
     * callers must check for null.
     */
    @XmlElement(name="delivery-runtime-plugins")
    public ServerRuntimeDeliveryRuntimePlugins getDeliveryRuntimePlugins() {
        return deliveryRuntimePlugins;
    }

    public void setDeliveryRuntimePlugins(ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins) {
        this.deliveryRuntimePlugins = deliveryRuntimePlugins;
    }
}
