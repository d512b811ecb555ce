/*
 * Holds one promoted installer package as a JAXB-bound XML document with root element
 * available-installers. JAXB reads and writes the fields through the getter and setter pairs.
 * Three getters fill in defaults on read, so callers never get null for the inclusion mode, the
 * authentication level or the group set. Helper methods look up an installer by OS and type, and
 * build page paths for branding images under /p/<id>/<version>/. compareTo orders descriptions by
 * id alone, and doReload replaces this object's whole state with that of another instance.
 */
package com.privavik.pulse.common.delivery.model.available.installers;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryAuthenticationLevel;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.model.delivery.BundledGroupInclusionMode;
import com.privavik.pulse.installer.model.delivery.BundledImageSize;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
import com.privavik.pulse.installer.model.delivery.LegacyBundledDeliveryGroup;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * ALPHABETICAL makes JAXB write properties sorted by name rather than in declaration order, so
 * moving members here does not change the XML.
 */
@XmlRootElement(name = "available-installers")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@MetaDataPath(base="artifacts/promoted-packages", name="available-installers-description.xml",nesting=1)
public class AvailableInstallersDescription extends ImmutableModelObject 
    implements Comparable<AvailableInstallersDescription>
{
    // --------------------------------------------------------------------------
    // fields
    private String id;
    private String title;
    private String shortTitle;
    private String version;
    private LegacyBundledDeliveryGroup legacyDeliveryGroup;
    /**
     * Null until first read; getGroupsForInclusionMode creates it lazily and seeds it from
     * legacyDeliveryGroup when one is set.
     */
    private SortedSet<String> groupsForInclusionMode;
    private BundledGroupInclusionMode inclusionMode;
    private String basedOn;
    private String description;
    private boolean adminsOnly;
    private long promotedOn;
    private SortedSet<BundledSizedImage> images;
    private String portalImage;
    private SortedSet<SoftwareDescription> extraSoftware;
    private SortedSet<CommitDescriptor> history;
    private SortedSet<PackagePromotionArtifact> installers;
    /**
     * Unlike the other collections this is a List, so tasks keep the order they were given and
     * duplicates are allowed.
     */
    private List<BundledDeliveryPackageWorkspaceTask> workspaceTasks;
    private SortedSet<PackageSnapshot> availableSnapshots;
    private BundledDeliveryAuthenticationLevel authenticationLevel;
    private PackageSnapshot snapshot;
    private boolean showOnHomePage;
    /**
     * Starts true, so a description whose XML has no show-group attribute stays shown on its
     * group.
     */
    private boolean showOnGroup = true;
	private boolean allowDrag;
	private String marketplaceId;
	private String productName;
	private String publicVersion;
	private FlagValue rcpProduct;
    
    // --------------------------------------------------------------------------
    // construction

    public AvailableInstallersDescription() {
    }
    
    // --------------------------------------------------------------------------
    // properties
    
    @XmlAttribute(required = true, name="id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(required = true, name="title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    @XmlAttribute(name="short-title")
    public String getShortTitle() {
        return shortTitle;
    }
    
    public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

    /**
     * Stored as a long read straight from the promoted-on attribute; no conversion is applied
     * here.
     */
    @XmlAttribute(required = true, name="promoted-on")
    public long getPromotedOn() {
        return promotedOn;
    }

    public void setPromotedOn(long promotedOn) {
        this.promotedOn = promotedOn;
    }

    @XmlAttribute(required = true, name="version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute(required = true, name="based-on")
    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(String basedOn) {
        this.basedOn = basedOn;
    }
    
    /**
     * adminsOnly also feeds getAuthenticationLevel when no explicit level is set, so changing it
     * can change the reported access level.
     */
    @XmlAttribute(required = true, name="admins-only")
    public boolean getAdminsOnly() {
        return adminsOnly;
    }
    
    public void setAdminsOnly( boolean adminsOnly ) {
        this.adminsOnly = adminsOnly;
    }
    
    /**
     * Because this getter never returns null, marshalling always writes an inclusion-mode element,
     * even when none was set.
     */
    @XmlElement(name="inclusion-mode")
    public BundledGroupInclusionMode getInclusionMode() {
        // default to include listed in set
        return inclusionMode == null ? BundledGroupInclusionMode.INCLUDE_ITEMS_IN_SET : inclusionMode;
    }
    
    public void setInclusionMode(BundledGroupInclusionMode inclusionMode) {
        this.inclusionMode = inclusionMode;
    }
    
    /**
     * Marshalled as a groups-for-inclusion-mode wrapper with one group element per entry, in the
     * TreeSet's natural string order.
     */
    @XmlElementWrapper(name = "groups-for-inclusion-mode")
    @XmlElement(required = true, name = "group")
    public SortedSet<String> getGroupsForInclusionMode() {
        // The getter stores the set it builds, so after the first call, later changes to the
        // legacy delivery group no longer affect the groups; callers receive the live field, not a
        // copy.
        if( groupsForInclusionMode == null ) {
            // handle case where a single group is defined - create a group set
            // for compatibility
            if( legacyDeliveryGroup == null ) {
                // no group at all: an empty set, kept, so that the groups read from XML go into it
                groupsForInclusionMode = new TreeSet<String>();
            } else {
                groupsForInclusionMode = new TreeSet<String>();
                // For example, a legacy group with id 'dev' and no group set yields the
                // one-element set {dev}.
                groupsForInclusionMode.add(legacyDeliveryGroup.getId());
            }
        }
        
        return groupsForInclusionMode;
    }
    
    public void setGroupsForInclusionMode(SortedSet<String> groupsForInclusionMode) {
        this.groupsForInclusionMode = groupsForInclusionMode;
    }

    /**
     * Read by getGroupsForInclusionMode only while its group set is still null.
     */
    @XmlElement( required = true, name = "delivery-group" )
    public LegacyBundledDeliveryGroup getDeliveryGroup() {
        return legacyDeliveryGroup;
    }

    public void setDeliveryGroup( LegacyBundledDeliveryGroup DeliveryGroup ) {
        this.legacyDeliveryGroup = DeliveryGroup;
    }

    @XmlElement(name="description")
    public String getDescription() {
        return description;
    }
    
    public void setDescription( String description ) {
        this.description = description;
    }
    
    /**
     * getBrandingImage treats a null or empty set the same way and returns the placeholder path.
     */
    @XmlElementWrapper( name="images" )
    @XmlElement(name="image")
    public SortedSet<BundledSizedImage> getImages() {
        return images;
    }
    
    public void setImages( SortedSet<BundledSizedImage> images ) {
        this.images = images;
    }
    
    @XmlElement(name="portal-image")
    public String getPortalImage() {
		return portalImage;
	}
    
    public void setPortalImage(String portalImage) {
		this.portalImage = portalImage;
	}

    @XmlElementWrapper( name="extra-software" )
    @XmlElement(name="software")
    public SortedSet<SoftwareDescription> getExtraSoftware() {
        return extraSoftware;
    }

    public void setExtraSoftware( SortedSet<SoftwareDescription> extraSoftware ) {
        this.extraSoftware = extraSoftware;
    }
    
    @XmlElementWrapper( name="history" )
    @XmlElement(name="commit")
    public SortedSet<CommitDescriptor> getHistory() {
        return history;
    }
    
    public void setHistory( SortedSet<CommitDescriptor> history ) {
        this.history = history;
    }
    
    @XmlElementWrapper(name="installers")
    @XmlElement(name="installer")
    public SortedSet<PackagePromotionArtifact> getInstallers() {
        return installers;
    }
    
    public void setInstallers(SortedSet<PackagePromotionArtifact> installers) {
        this.installers = installers;
    }
    
    @XmlElementWrapper( name="workspace-tasks" )
    @XmlElement(name="task")
    public List<BundledDeliveryPackageWorkspaceTask> getWorkspaceTasks() {
        return workspaceTasks;
    }
    
    public void setWorkspaceTasks( List<BundledDeliveryPackageWorkspaceTask> workspaceTasks ) {
        this.workspaceTasks = workspaceTasks;
    }
    
    /**
     * Returns the first installer, in the set's sort order, whose OS equals os and whose type is
     * the same enum constant, or null when none matches; installers must have been set before this
     * is called. An artifact with a null OS is skipped, so a null os argument never finds one.
     */
    public PackagePromotionArtifact getInstaller(String os, PackagePromotionArtifact.ArtifactType type) {
        for (PackagePromotionArtifact artifact : installers) {
            if (artifact.getOS() != null && artifact.getOS().equals(os) && artifact.getType() == type) {
                return artifact;
            }
        }
        return null;
    }
    
    /**
     * Returns the page path of the branding image best suited for the given width.
     * 
     * @param width the minimum width wanted
     */
    public String getBrandingImage( int width ) {
    	// With no images the path still uses id and version, e.g. id 'abc' and version '1.0' give
    	// /p/abc/1.0/noImage.png.
    	if (images == null || images.isEmpty()) {
    		// no images, fall back to the placeholder
    		return "/p/" + id + "/" + version + "/noImage.png";
    	}
        
        // take the first size, in declared order, that is wide enough and has an image
        BundledSizedImage found = null;
        // Sizes are tried in enum declaration order, and the loop stops at the first wide-enough
        // size that has an image; a wide-enough size with no matching image is passed over, so the
        // next qualifying size is tried.
        for( BundledImageSize size: BundledImageSize.values() ) {
            if( found != null )
                break;
            
            // Only the width from getX is compared; a size qualifies when its width is greater
            // than or equal to the requested width, so an equal width matches.
            if( size.getX() >= width ) {
                for( BundledSizedImage image: images ) {
                    if( image.getSize() == size ) {
                        found = image;
                        break;
                    }
                }
            }
        }
        
        // if we havn't found a match then default to last (largest)
        if( found == null ) {
        	// last() is the greatest element in the set's own ordering of BundledSizedImage; it is
        	// used when no size is wide enough, or when none of the wide sizes has an image.
        	found = images.last();
        }
        
        // return a properly formatted path for usage in the page
        String imageName = new Path(found.getPath()).lastSegment();
        return "/p/" + id + "/" + version + "/" + imageName;
    }
    
    public String getPortalBrandingImage() {
    	if (portalImage == null) return "";
		String imageName = new Path(portalImage).lastSegment();
		return "/p/" + id + "/" + version + "/" + imageName;
	}
    
    @Override
    public int compareTo(AvailableInstallersDescription other) {
        if(this == other) return 0;
        // Null ids sort before any non-null id, and two null ids are equal; other fields are
        // ignored, so two descriptions with the same id compare as 0 and a sorted set keeps only
        // one of them.
        if(getId() == null) {
            if(other.getId() == null) return 0;
            return -1;
        } else {
            if(other.getId() == null) return 1;
            // Non-null ids compare as case-sensitive Strings, so 'B' sorts before 'a'.
            return getId().compareTo(other.getId());
        }
    }

    /**
     * Every field is taken from other. Collections are shared by reference with other, not
     * copied.
     */
    @Override
    public void doReload(ImmutableModelObject other) {
        // The cast throws ClassCastException when other is a different ImmutableModelObject
        // subclass.
        AvailableInstallersDescription o = (AvailableInstallersDescription) other;
        this.id = o.id;
        this.title = o.title;
        this.version = o.version;
        this.groupsForInclusionMode = o.groupsForInclusionMode;
        this.legacyDeliveryGroup = o.legacyDeliveryGroup;
        this.inclusionMode = o.inclusionMode;
        this.basedOn = o.basedOn;
        this.description = o.description;
        this.promotedOn = o.promotedOn;
        this.images = o.images;
        this.extraSoftware = o.extraSoftware;
        this.history = o.history;
        this.installers = o.installers;
        this.workspaceTasks = o.workspaceTasks;
        this.showOnGroup = o.showOnGroup;
        this.showOnHomePage = o.showOnHomePage;
        this.marketplaceId = o.marketplaceId;
        this.rcpProduct = o.rcpProduct;
        this.shortTitle = o.shortTitle;
        this.adminsOnly = o.adminsOnly;
        this.authenticationLevel = o.authenticationLevel;
        this.portalImage = o.portalImage;
        this.availableSnapshots = o.availableSnapshots;
        this.snapshot = o.snapshot;
        this.allowDrag = o.allowDrag;
        this.productName = o.productName;
        this.publicVersion = o.publicVersion;
    }

    @Override
    public IStatus validate()
    {
        // Reports OK whatever the field values are.
        return Status.OK_STATUS;
    }
    
    public void setAvailableSnapshots( SortedSet<PackageSnapshot> availableSnapshots) {
        this.availableSnapshots = availableSnapshots;
    }
    
    @XmlElementWrapper(name = "available-snapshots" )
    @XmlElement(name = "snapshot")
    public SortedSet<PackageSnapshot> getAvailableSnapshots() {
        return availableSnapshots;
    }
    
    public void setSnapshot( PackageSnapshot snapshot ) {
        this.snapshot = snapshot;
    }
    
    /**
     * Both this single snapshot and the entries of available-snapshots use an element named
     * snapshot; in the XML they are told apart by nesting, since the entries sit inside the
     * wrapper.
     */
    @XmlElement( name = "snapshot" )
    public PackageSnapshot getSnapshot() {
        return snapshot;
    }
    
    public void setAuthenticationLevel( BundledDeliveryAuthenticationLevel authenticationLevel ) {
        this.authenticationLevel = authenticationLevel;
    }
    
    @XmlElement( name="auth-level" ) 
    @XmlJavaTypeAdapter(BundledDeliveryAuthenticationLevelAdapter.class)
    public BundledDeliveryAuthenticationLevel getAuthenticationLevel() {
        // An explicit level wins; otherwise the level is derived from adminsOnly, with true giving
        // ADMINS_ONLY and false giving PUBLIC. Since this getter never returns null, marshalling
        // always writes an auth-level element through the adapter.
        return authenticationLevel == null ?
            adminsOnly ? BundledDeliveryAuthenticationLevel.ADMINS_ONLY : BundledDeliveryAuthenticationLevel.PUBLIC :
                authenticationLevel;
    }
    
    public void setShowOnGroup(boolean showOnGroup) {
        this.showOnGroup = showOnGroup;
    }
    
    @XmlAttribute(name="show-group")
    public boolean isShowOnGroup() {
        return showOnGroup;
    }
    
    public void setShowOnHomePage(boolean showOnHomePage) {
        this.showOnHomePage = showOnHomePage;
    }
    
    @XmlAttribute(name="show-home")
    public boolean isShowOnHomePage() {
        return showOnHomePage;
    }
    
    @XmlAttribute(name="allow-drag")
	public boolean isAllowDrag() {
		return allowDrag;
	}

	public void setAllowDrag(boolean allowDragDrop) {
		this.allowDrag = allowDragDrop;
	}

	@XmlAttribute(name="marketplace-id")
	public String getMarketplaceId() {
		return marketplaceId;
	}

	public void setMarketplaceId(String marketPlaceID) {
		this.marketplaceId = marketPlaceID;
	}
	
	/**
	 * The attribute annotation sits on the setter here, which JAXB accepts for a getter and setter
	 * property pair; publicVersion below follows the same pattern.
	 */
	@XmlAttribute(name="product-name")
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public String getProductName() {
		return productName;
	}
	
	@XmlAttribute(name="public-version")
	public void setPublicVersion(String publicVersion) {
		this.publicVersion = publicVersion;
	}
	
	public String getPublicVersion() {
		return publicVersion;
	}
	
	@XmlElement(name="rcp-product")
	public FlagValue getRCPProduct() {
		return rcpProduct;
	}
	
	/**
	 * True exactly when an rcp-product element was read or setRCPProduct received a non-null
	 * value.
	 */
	public boolean hasRCPProduct() {
		if (rcpProduct != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setRCPProduct(FlagValue rcpProduct) {
		this.rcpProduct = rcpProduct;
	}
	
}
