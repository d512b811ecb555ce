/*
 * Models one delivery package as a versioned, XML-bound object whose elements are written in
 * alphabetical order and stored one directory per package id under the package base. Most members
 * are plain accessors. The behaviour lives in the getters that supply defaults or lazy values, the
 * setters that re-parent child objects, the property helpers that edit the nested key/value set,
 * and doReload, which replaces every persisted field with the one from a freshly loaded instance.
 * Ordering and toString both read the branding title, so a package needs branding before it is
 * sorted or printed.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevelAdapter;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Packager's representation of a delivery package.
 *
 */

@XmlRootElement(name = "package" )
@XmlAccessorOrder(value=XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base = "metavc/packages", nesting = 1, name = "package.xml")
public class DeliveryPackage extends VersionedModelObject 
    implements Comparable<DeliveryPackage>
{

	/**
	 * Package identifier
	 */
    private String id;
	
	/**
	 * Reference to the original software pack
	 */
	private SoftwarePack primaryPackReference;

	/**
	 * Child object whose parent is set to this package by setBranding and doReload. compareTo and
	 * toString read its title without a null check.
	 */
	private DeliveryPackageBranding branding;
	
	/**
	 * The primary pack used by this delivery package
	 */
	private DeliveryPackageReferencedPack primaryPack;

	/**
	 * An optional list of tasks to be executed on the workspace.
	 */
	private DeliveryPackageWorkspaceTasks workspaceTasks;

	/**
	 * A set of secondary packs to be included into this delivery
	 */
	private SortedSet<DeliveryPackageReferencedPack> secondaryPacks;

	/**
	 * An optional set of software extensions to be added to this package
	 */
	private SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware;
	
    /**
     * Included installable units, bound under the included-ius wrapper with one iu element each.
     */
    private SortedSet<DeliveryPackageIncludeExposedIU> includedIUs;

	
	private DeliveryPackageMarketplace marketplace;
	
	private DeliveryPackageOnDemand onDemand;

	private DeliveryPackagePortalBranding portalBranding;

	/**
	 * Delivery groups used by the inclusion mode
	 */
	private SortedSet<IDValue> groupsForInclusionMode;
	
	/**
	 * Held as null when unset; the getter then reports INCLUDE_ITEMS_IN_SET instead of null.
	 */
	private GroupsInclusionMode groupsInclusionMode;
	
	/**
	 * Launching options 
	 */
	private DeliveryPackageLaunching launching;
	
	/**
	 * Custom properties
	 */
	private DeliveryPackageProperties properties;

	/**
	 * Packager notifications for this package
	 */
	private SortedSet<DeliveryPackageNotification> notifications;
	
	/**
	 * Delivery policies for this package
	 */
	private DeliveryPackagePolicies policies;
	
	/**
	 * Packager notes for this package
	 */
	private String notes;
	
	/**
	 * Level of authentication
	 */
	private DeliveryAuthenticationLevel authenticationLevel;

	
	/**
	 * Null means the flag was never set; hasUsersCanChooseComponents tells an absent flag from a
	 * present one, whatever its value.
	 */
	private FlagValue usersCanChooseComponents;
	
	private FlagValue allowComponentPresets;

	private DeliveryPackageRCPProduct rcpProduct;

	private SoftwarePackVersionIncludedLicense license;

	/**
	 * List of target platforms for this package
	 */
	private SortedSet<DeliveryPackageTargetPlatform> targetPlatforms;

	/**
	 * Whether to clean offline snapshots.
     */
	private FlagValue cleanOfflineSnapshots;
	
    /**
     * Reference to a principal package id. Whether it is non-null is exactly what
     * isSecondaryPackage reports.
     */
    private IDValue principalPackageId;
		
	public DeliveryPackage() {
    }
	
	@XmlAttribute(required = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
	@XmlElement(name = "principal-package-id" )
    public IDValue getPrincipalPackageId() {
		return principalPackageId;
	}

	public void setPrincipalPackageId(IDValue principalPackageId) {
		this.principalPackageId = principalPackageId;
	}
	
	public boolean isSecondaryPackage()
	{
		if(principalPackageId!=null)
			return true;
		return false;
	}

    public DeliveryPackageBranding getBranding() {
    	return branding;
    }
	
	/**
	 * Also makes this package the branding's parent, so the argument must not be null.
	 * setPortalBranding, by contrast, checks for null first.
	 */
	public void setBranding(DeliveryPackageBranding branding) {
	    this.branding=branding;
	    this.branding.setParent(this);
	}

	public void setPrimaryPackReference(SoftwarePack primaryPackReference) {
		this.primaryPackReference = primaryPackReference;
	}
	
	/**
	 * Excluded from XML, so it never round-trips through the stored file, and doReload leaves it
	 * as it was.
	 */
	@XmlTransient
	public SoftwarePack getPrimaryPackReference() {
		return primaryPackReference;
	}

	public void setPrimaryPack(DeliveryPackageReferencedPack primaryPack) {
		this.primaryPack = primaryPack;
	}

	public DeliveryPackageReferencedPack getPrimaryPack() {
		return primaryPack;
	}

	/**
	 * Sorts by branding title using the alphanumeric comparison and falls back to the null-safe id
	 * comparison only when titles tie, so two packages with the same title still order by id. Both
	 * packages need a branding object, because its title is read without a null check.
	 */
	public int compareTo(DeliveryPackage o) {
        if(this==o)
            return 0;
        
        int r;

        // alphanumeric title sort
        r = AlphanumericComparator.compareAlphanum(getBranding().getTitle(), o
                .getBranding().getTitle());
        if (r != 0) {
            return r;
        }

        return CompareUtil.nullSafeCompare(getId(), o.getId());
    }

	public void setNotes(String notes) {
		this.notes = notes;
	}

	@XmlElement
	public String getNotes() {
		return notes;
	}

	@XmlElement
	public DeliveryPackagePolicies getPolicies() {
		return policies;
	}

	public void setPolicies(DeliveryPackagePolicies policies) {
		this.policies = policies;
	}

	/**
	 * Folder of this package relative to the package base; for example, id "core" gives "core/".
	 */
	@Override
	public String getRelativeVCPathUnderBase() {
		return getId() + "/";
	}
	
	@XmlElement(name = "workspace-tasks")
	public DeliveryPackageWorkspaceTasks getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(DeliveryPackageWorkspaceTasks workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

    @XmlElementWrapper(name="included-ius")
    @XmlElement(name = "iu")
    public SortedSet<DeliveryPackageIncludeExposedIU> getIncludedIUs() {
        return includedIUs;
    }

    public void setIncludedIUs(SortedSet<DeliveryPackageIncludeExposedIU> modules) {
        this.includedIUs = modules;
    }


    @XmlElementWrapper(name="included-software")
    @XmlElement(name = "software")
    public SortedSet<DeliveryPackageIncludeExposedSoftware> getIncludedSoftware() {
        return includedSoftware;
    }

    public void setIncludedSoftware(SortedSet<DeliveryPackageIncludeExposedSoftware> modules) {
        this.includedSoftware = modules;
    }
	
	@XmlElementWrapper(name="secondary" )
	@XmlElement(name = "pack")
	public SortedSet<DeliveryPackageReferencedPack> getSecondaryPacks() {
		return secondaryPacks;
	}

	public void setSecondaryPacks(SortedSet<DeliveryPackageReferencedPack> secondaryPacks) {
		this.secondaryPacks = secondaryPacks;
	}

	@XmlElement(name = "launching")
	public DeliveryPackageLaunching getLaunching() {
		return launching;
	}

	public void setLaunching(DeliveryPackageLaunching launching) {
		this.launching = launching;
	}

	@XmlElement(name = "properties")
	public DeliveryPackageProperties getProperties() {
		return properties;
	}

	public void setProperties(DeliveryPackageProperties properties) {
		this.properties = properties;
	}

	@XmlElementWrapper(name = "notifications")
	@XmlElement(name = "notification")
	public SortedSet<DeliveryPackageNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(SortedSet<DeliveryPackageNotification> notifications) {
		this.notifications = notifications;
	}

	@XmlElement(name = "marketplace")
	public DeliveryPackageMarketplace getMarketplace() {
		return marketplace;
	}

	public void setMarketplace(DeliveryPackageMarketplace marketplace) {
		this.marketplace = marketplace;
	}

	@XmlElement(name = "on-demand" )
	public DeliveryPackageOnDemand getOnDemand() {
		return onDemand;
	}

	public void setOnDemand(DeliveryPackageOnDemand onDemand) {
		this.onDemand = onDemand;
	}
	
	@XmlElement(name = "portal-branding" )
	public DeliveryPackagePortalBranding getPortalBranding() {
		return portalBranding;
	}

	public void setPortalBranding(DeliveryPackagePortalBranding portalBranding) {
		this.portalBranding = portalBranding;
		if(this.portalBranding!=null)
		    this.portalBranding.setParent(this);
	}

    /**
     * Replaces each persisted field with the reference held by the freshly loaded package, so the
     * two instances then share child objects and collections. Branding, portal branding and
     * license are afterwards re-parented to this instance, so their parent links point at the live
     * object and not at the loaded one. The deleted flag is copied through setDeleted, and
     * primaryPackReference is not touched. The cast assumes the argument is a DeliveryPackage.
     */
    @Override
    public void doReload(VersionedModelObject model) {
        DeliveryPackage deliveryPackage = (DeliveryPackage)model;
        this.branding = deliveryPackage.branding;
        if(this.branding!=null)
            this.branding.setParent(this);
        this.primaryPack  = deliveryPackage.primaryPack;
        this.secondaryPacks  = deliveryPackage.secondaryPacks;
        this.workspaceTasks = deliveryPackage.workspaceTasks;
        this.notes = deliveryPackage.notes;
        this.policies = deliveryPackage.policies;
        this.launching = deliveryPackage.launching;
        this.properties = deliveryPackage.properties;
        this.notifications = deliveryPackage.notifications;
        setDeleted(deliveryPackage.isDeleted());
        this.setIncludedIUs(deliveryPackage.getIncludedIUs());
        this.setIncludedSoftware(deliveryPackage.getIncludedSoftware());
        this.marketplace = deliveryPackage.marketplace;
        this.onDemand = deliveryPackage.onDemand;
        this.portalBranding = deliveryPackage.portalBranding;
        if(this.portalBranding!=null)
            this.portalBranding.setParent(this);
        this.authenticationLevel = deliveryPackage.authenticationLevel;
        this.groupsForInclusionMode = deliveryPackage.groupsForInclusionMode;
        this.groupsInclusionMode = deliveryPackage.groupsInclusionMode;
        this.targetPlatforms = deliveryPackage.targetPlatforms;
        this.usersCanChooseComponents = deliveryPackage.usersCanChooseComponents;
        this.allowComponentPresets = deliveryPackage.allowComponentPresets;
        this.rcpProduct = deliveryPackage.rcpProduct;
        this.license = deliveryPackage.license;
        if(this.license!=null)
            this.license.setParent(this);
        this.principalPackageId = deliveryPackage.principalPackageId;
        this.cleanOfflineSnapshots = deliveryPackage.cleanOfflineSnapshots;
    }
    
    public void setAuthenticationLevel(DeliveryAuthenticationLevel authenticationLevel) {
        this.authenticationLevel = authenticationLevel;
    }
    
    /**
     * A null field is reported as PUBLIC. Because the element is bound on this getter, callers and
     * the marshalled XML both see PUBLIC even when nothing was set, while doReload copies the raw
     * field and keeps that null.
     */
    @XmlElement(name = "auth-level")
    @XmlJavaTypeAdapter(DeliveryAuthenticationLevelAdapter.class)
    public DeliveryAuthenticationLevel getAuthenticationLevel() {
        if(authenticationLevel==null)
            return DeliveryAuthenticationLevel.PUBLIC;
        
        return authenticationLevel;
    }

    /**
     * Creates and stores an empty TreeSet on the first call, so callers never receive null and can
     * add groups to the returned set directly. Even a read therefore changes the object's state.
     */
    @XmlElementWrapper(name="delivery-groups" )
    @XmlElement(name = "group")    
    public SortedSet<IDValue> getGroupsForInclusionMode() {
    	if(this.groupsForInclusionMode==null)
    	    this.groupsForInclusionMode = new TreeSet<IDValue>();
        return groupsForInclusionMode;
    }

    public void setGroupsForInclusionMode(
            SortedSet<IDValue> deliveryGroups) {
        this.groupsForInclusionMode = deliveryGroups;
    }
    
    /**
     * Uses the same defaulting as the authentication level: null reads as INCLUDE_ITEMS_IN_SET,
     * and that value is what the groups-inclusion-mode attribute carries.
     */
    @XmlAttribute(name="groups-inclusion-mode" )
	public GroupsInclusionMode getGroupsInclusionMode() {
		if (groupsInclusionMode == null)
			return GroupsInclusionMode.INCLUDE_ITEMS_IN_SET;
		
		return groupsInclusionMode;
	}

	public void setGroupsInclusionMode(GroupsInclusionMode inclusionMode) {
		this.groupsInclusionMode = inclusionMode;
	}

	
	@XmlElement(name = "users-choose-components" )
	public FlagValue getUsersCanChooseComponents() {
        return usersCanChooseComponents;
    }

    public void setUsersCanChooseComponents(FlagValue usersCanChooseComponents) {
        this.usersCanChooseComponents = usersCanChooseComponents;
    }

    /**
     * Tells whether the flag element exists at all, independent of the value it carries.
     */
    public boolean hasUsersCanChooseComponents()
	{
		if(this.usersCanChooseComponents!=null)
			return true;
		return false;
	}

    /**
     * Checks in order and returns the first failure: a missing id, a missing primary pack, then a
     * primary pack without an id. OK is returned only when all three are present.
     */
    @Override
    public IStatus validate() {
        if(this.id==null)
            return invalidAttribute("id");
        if(this.primaryPack==null)
            return invalidReference("primaryPack");
        if(this.primaryPack.getId() == null)
            return invalidAttribute("primaryPack.id");
            
        return Status.OK_STATUS;
    }
    
    @Override
    public String toString() {
        // Formats as {id - title}, for example {core - Core Tools}, and needs branding just as
        // compareTo does.
        return "{" + getId() + " - " + getBranding().getTitle() + "}";
    }
    
    /**
     * Returns the value of the first property, in the set's sort order, whose key equals key,
     * whatever its os. Gives null when there are no properties. key must not be null, because
     * equals is called on it.
     */
    public String getProperty(String key)
    {
        if(getProperties()==null)
            return null;
        if(getProperties().getProperties()==null)
            return null;

        for (Iterator<DeliveryPackageProperty> iterator = getProperties().getProperties().iterator(); iterator
                .hasNext();)
        {
            DeliveryPackageProperty p = iterator.next();
            if(key.equals(p.getKey()))
                return p.getValue();
        }
        
        return null;
    }
    
    /**
     * Edits only the os-independent entry for key: a null value deletes it, and any other value
     * updates it in place or adds a new entry. For example, setProperty("a", null) on a set
     * holding only that entry removes it and then clears the properties container to null.
     */
    public void setProperty(String key, String value)
    {
        if(value==null)
        {
            if(getProperties()==null)
                return;
            if(getProperties().getProperties()==null)
                return;
            
            SortedSet<DeliveryPackageProperty> properties = getProperties().getProperties();
            for (Iterator<DeliveryPackageProperty> iterator = properties.iterator(); iterator
                    .hasNext();)
            {
                DeliveryPackageProperty p = iterator.next();
                if(key.equals(p.getKey()) && p.getOs()==null) {
                    // Removing through the set while iterating works here only because the method
                    // returns at once without advancing the iterator.
                    properties.remove(p);
                    // An emptied set is dropped together with its container, leaving the package
                    // as if no properties had ever been set.
                    if(properties.isEmpty())
                        setProperties(null);
                    return;
                }                    
            }
            
            
            return;
        }

        // Containers are created on demand, so the first non-null value can be stored on a package
        // that had no properties.
        if(getProperties()==null)
            setProperties(new DeliveryPackageProperties());
        
        SortedSet<DeliveryPackageProperty> properties = getProperties().getProperties();
        if(properties==null)
        {
            properties = new TreeSet<DeliveryPackageProperty>();
            getProperties().setProperties(properties);
        }

        for (Iterator<DeliveryPackageProperty> iterator = properties.iterator(); iterator
                .hasNext();)
        {
            DeliveryPackageProperty p = iterator.next();
            if(key.equals(p.getKey()) && p.getOs()==null) {
                p.setValue(value);
                return;
            }                    
        }
        
        // it does not have it, create new one
        DeliveryPackageProperty p = new DeliveryPackageProperty();
        p.setKey(key);
        p.setValue(value);
        properties.add(p);
    }

    public void setAllowComponentPresets(FlagValue allowComponentPresets) {
        this.allowComponentPresets = allowComponentPresets;
    }

    @XmlElement(name = "allow-component-presets" )
    public FlagValue getAllowComponentPresets() {
        return allowComponentPresets;
    }

    public boolean hasAllowComponentPresets()
    {
        if(this.allowComponentPresets!=null)
            return true;
        return false;
    }

    @XmlElement(name = "rcp-product" )
    public DeliveryPackageRCPProduct getRCPProduct() {
        return rcpProduct;
    }
    
    /**
     * False when no RCP product is configured; otherwise the product's own enabled state.
     */
    public boolean isRCPProductEnabled()
    {
        if(rcpProduct==null)
            return false;
        return rcpProduct.isEnabled();
    }

    public void setRCPProduct(DeliveryPackageRCPProduct rcpProduct) {
        this.rcpProduct = rcpProduct;
    }
    
    
    /**
     * When the version utility says this package skips its license, an individual license from
     * that utility replaces the stored field. The element is bound on this getter, so marshalling
     * also sees the substitute.
     */
    @XmlElement(name = "included-license" )
    public SoftwarePackVersionIncludedLicense getLicense() {
    	if(MyEclipsePackVersionUtil.isSkipLicense(this))
    		return MyEclipsePackVersionUtil.getIndividualLicense(this);
        return license;
    }

    /**
     * Like setBranding, this sets this package as the license's parent, so the argument must not
     * be null.
     */
    public void setLicense(SoftwarePackVersionIncludedLicense license) {
        this.license = license;
        this.license.setParent(this);
    }

	@XmlElementWrapper(name="target-platforms" )
	@XmlElement(name = "target-platform")
	public SortedSet<DeliveryPackageTargetPlatform> getTargetPlatforms() {
		return targetPlatforms;
	}

	public void setTargetPlatforms(SortedSet<DeliveryPackageTargetPlatform> targetPlatforms) {
		this.targetPlatforms = targetPlatforms;
	}

	@XmlElement(name = "clean-offline-snapshots" )
    public FlagValue getCleanOfflineSnapshots() {
		return cleanOfflineSnapshots;
	}

	public void setCleanOfflineSnapshots(FlagValue offlineSnapshots) {
		this.cleanOfflineSnapshots = offlineSnapshots;
	}

	/**
	 * True whenever the flag element is present, whatever its value.
	 */
	public boolean hasCleanOfflineSnapshots() {
		return this.cleanOfflineSnapshots!=null;
	}

}
