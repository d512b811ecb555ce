package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Information about package promotion
 */
@XmlRootElement(name = "promotion")
@MetaDataPath(base = "artifacts/promoted-packages", name = "promotion.xml", nesting = 2)
public class PackagePromotion extends ImmutableModelObject implements Comparable<PackagePromotion> {

    /**
     * Package that was promoted
     */
    private String packageID;

    /**
     * Package version VC commit ID of promoted package
     */
    private String packageVCVersion;

    /**
     * Status
     */
    private IStatus status = Status.OK_STATUS;

    /**
     * Artifacts
     */
    private SortedSet<PackagePromotionArtifact> artifacts = new TreeSet<>();

    /**
     * Path to the server-relative URI used for the build
     */
    private String serverRelativePath;

    /**
     * Set to true if package is no longer in use
     */
    private boolean packageDeleted;

    /**
     * Flag marking that installers expired and can no longer be used
     */
    private boolean expiredDenyUse;

    /**
     * Time when promotion was started
     */
    private long promotionStartedAt;

    /**
     * Time when promotion finished
     */
    private long promotionFinishedAt;

    /**
     * Whether the installers were built
     */
    private boolean installersBuilt;

    /**
     * Date when installers were built
     */
    private long installersBuiltOn;

    /**
     * SDC server version used for promotion
     */
    private Version sdcServerVersion;

    /**
     * Record of build availability
     */
    private PackagePromotionBuildAvailability availability = new PackagePromotionBuildAvailability();

    /**
     * Stored security information
     */
    private PackagePromotionSecurity security;

    /**
     * Snapshot of the package used at the time of the build.
     */
    private PackageSnapshot snapshot;

    /** Sources used for the build. */
    private PackageSources sources;

    /**
     * Whether the SMS is shown for this promotion
     */
    private boolean showSms;

    /** Product name */
    private String productName;

    /** Public version */
    private String publicVersion;

    /** Set of URIs used for the build */
    private Set<URIValue> buildURIs;

    /** VC version of notifications synced with this promotion. */
    private String notificationsSyncVersion;

    /**
     * @return the packageID
     */
    @XmlAttribute(name = "packageID")
    public String getPackageID() {
        return packageID;
    }

    /**
     * @param packageID
     *            the packageID to set
     */
    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }


    /**
     * @return the packageVCVersion
     */
    @XmlAttribute(name = "vcVersion")
    public String getPackageVCVersion() {
        return packageVCVersion;
    }

    /**
     * @param packageVCVersion
     *            the packageVCVersion to set
     */
    public void setPackageVCVersion(String packageVCVersion) {
        this.packageVCVersion = packageVCVersion;
    }

    /**
     * XML names mix styles (show-sms, packageID, relativeURI). Each name is the stored format, so
     * renaming one stops existing promotion.xml files from mapping that value.
     */
    @XmlAttribute(name = "show-sms")
    public boolean isShowSms() {
        return showSms;
    }

    public void setShowSms(boolean showSms) {
        this.showSms = showSms;
    }


    /**
     * @return the status
     */
    @XmlJavaTypeAdapter(IStatusXmlAdapter.class)
    public IStatus getStatus() {
        // Starts as OK_STATUS rather than null, and is written through IStatusXmlAdapter.
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(IStatus status) {
        this.status = status;
    }

    /**
     * @return the promotionStartedAt
     */
    @XmlAttribute
    public long getPromotionStartedAt() {
        // With no explicit name, the attribute takes the property name, promotionStartedAt, so
        // renaming the getter changes the XML.
        return promotionStartedAt;
    }

    /**
     * @param promotionStartedAt
     *            the promotionStartedAt to set
     */
    public void setPromotionStartedAt(long promotionStartedAt) {
        this.promotionStartedAt = promotionStartedAt;
    }

    /**
     * @return the promotionFinishedAt
     */
    @XmlAttribute
    public long getPromotionFinishedAt() {
        return promotionFinishedAt;
    }

    /**
     * @param promotionFinishedAt
     *            the promotionFinishedAt to set
     */
    public void setPromotionFinishedAt(long promotionFinishedAt) {
        this.promotionFinishedAt = promotionFinishedAt;
    }

    /**
     * @return the notificationsSyncVersion
     */
    @XmlAttribute(name = "notificationSyncVersion")
    public String getNotificationsSyncVersion() {
        // The attribute is notificationSyncVersion, singular, unlike the property name.
        return notificationsSyncVersion;
    }

    /**
     * @param notificationSyncVersion
     *            the notificationsSyncVersion to set
     */
    public void setNotificationsSyncVersion(String notificationSyncVersion) {
        this.notificationsSyncVersion = notificationSyncVersion;
    }

    /**
     * @return the artifacts
     */
    @XmlElementWrapper(name = "artifacts")
    @XmlElement(name = "artifact")
    public SortedSet<PackagePromotionArtifact> getArtifacts() {
        // The default TreeSet orders artifacts by PackagePromotionArtifact.compareTo: file name
        // ignoring case, then type. Two artifacts whose names differ only in case and that share a
        // type count as one, and the second add is dropped.
        return artifacts;
    }

    /**
     * @param artifacts
     *            the artifacts to set
     */
    public void setArtifacts(SortedSet<PackagePromotionArtifact> artifacts) {
        // A SortedSet passed here brings its own ordering. Null is allowed, and withArtifacts then
        // returns false.
        this.artifacts = artifacts;
    }

    /**
     * Sets server-relative URI path
     *
     * @param relativeURI relative URI
     */
    public void setServerRelativeURIPath(String relativeURI) {
        this.serverRelativePath = relativeURI;
    }

    /**
     * @return the serverRelativePath
     */
    @XmlAttribute(name = "relativeURI")
    public String getServerRelativeURIPath() {
        return serverRelativePath;
    }

    /**
     * src must be a PackagePromotion or the cast throws. packageID, showSms, sources, productName,
     * publicVersion and buildURIs are not copied and keep this object's values. The artifact set
     * and nested objects are shared with src, so later changes to them show in both.
     */
    @Override
    public void doReload(ImmutableModelObject src) {
        PackagePromotion srcPackagePromotion = (PackagePromotion) src;
        this.packageVCVersion = srcPackagePromotion.packageVCVersion;
        this.promotionStartedAt = srcPackagePromotion.promotionStartedAt;
        this.promotionFinishedAt = srcPackagePromotion.promotionFinishedAt;
        this.status = srcPackagePromotion.status;
        this.artifacts = srcPackagePromotion.artifacts;
        this.serverRelativePath = srcPackagePromotion.serverRelativePath;
        this.expiredDenyUse = srcPackagePromotion.expiredDenyUse;
        this.installersBuilt = srcPackagePromotion.installersBuilt;
        this.installersBuiltOn = srcPackagePromotion.installersBuiltOn;
        this.security = srcPackagePromotion.security;
        this.availability = srcPackagePromotion.availability;
        this.packageDeleted = srcPackagePromotion.packageDeleted;
        this.sdcServerVersion = srcPackagePromotion.sdcServerVersion;
        this.snapshot = srcPackagePromotion.snapshot;
        this.notificationsSyncVersion = srcPackagePromotion.notificationsSyncVersion;
    }

    /**
     * Orders by packageID with CompareUtil's null handling, then by packageVCVersion as an OSGi
     * Version.
     */
    @Override
    public int compareTo(PackagePromotion that) {
        if (this == that) {
            return 0;
        }
        // package ID
        int c = CompareUtil.nullSafeCompare(this.packageID, that.packageID);
        // Once the IDs tie, both versions are parsed on each call. When both are valid
        // major.minor.micro.qualifier strings, parts compare numerically, so "1.10" sorts after
        // "1.9". A missing or unparseable version sorts before a valid one, and two of them
        // compare as raw strings with CompareUtil's null handling.
        if (c != 0) {
            return c;
        }
        // version
        Version thisVersion = toVersion(this.packageVCVersion);
        Version thatVersion = toVersion(that.packageVCVersion);
        if (thisVersion != null && thatVersion != null) {
            return CompareUtil.nullSafeCompare(thisVersion, thatVersion);
        }
        if (thisVersion != null || thatVersion != null) {
            return thisVersion == null ? -1 : 1;
        }
        return CompareUtil.nullSafeCompare(this.packageVCVersion, that.packageVCVersion);
    }

    private static Version toVersion(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new Version(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only packageID is required, and every other field may be unset.
     */
    @Override
    public IStatus validate() {
        if (packageID == null)
            return invalidAttribute("packageID");
        return Status.OK_STATUS;
    }

    public void setExpiredDenyUse(boolean expiredDenyUse) {
        this.expiredDenyUse = expiredDenyUse;
    }

    @XmlAttribute
    public boolean isExpiredDenyUse() {
        return expiredDenyUse;
    }

    public void setPackageDeleted(boolean packageDeleted) {
        this.packageDeleted = packageDeleted;
    }

    @XmlAttribute
    public boolean isPackageDeleted() {
        return packageDeleted;
    }

    @XmlAttribute(name = "installersBuiltOn")
    public long getInstallersBuiltOn() {
        return installersBuiltOn;
    }

    public void setInstallersBuiltOn(long installersBuiltOn) {
        this.installersBuiltOn = installersBuiltOn;
    }

    @XmlAttribute(name = "installers-built")
    public boolean isInstallersBuilt() {
        return installersBuilt;
    }

    public void setInstallersBuilt(boolean installersBuilt) {
        this.installersBuilt = installersBuilt;
    }

    /**
     * Returns true if it contains at least one artifact with given type
     *
     * @param type
     *            artifact type
     * @return true if it contains at least one artifact with given type
     */
    public boolean withArtifacts(PackagePromotionArtifact.ArtifactType type) {
        // A null or empty set gives false.
        if (artifacts == null) {
            return false;
        }
        for (PackagePromotionArtifact artifact : artifacts) {
            // Enum constants compare by identity, so a null type matches artifacts with no type.
            if (type == artifact.getType()) {
                return true;
            }
        }
        return false;
    }

    @XmlElement(name = "availability")
    public PackagePromotionBuildAvailability getAvailability() {
        return availability;
    }

    public void setAvailability(PackagePromotionBuildAvailability availability) {
        this.availability = availability;
    }

    /**
     * installersBuilt is checked first, so availability is read only when installers were built.
     * It must then be non-null, which the default instance gives unless setAvailability(null) was
     * called.
     */
    public boolean isAvailableOnPortal() {
        return isInstallersBuilt() && getAvailability().isAvailableOnPortal();
    }

    /**
     * Returns the version of SDC server used for promotion creation
     *
     * @return SDC server version
     */
    @XmlAttribute(name = "sdc-server-version")
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    public Version getSdcServerVersion() {
        // Written through VersionXmlAdapter, and null until set.
        return sdcServerVersion;
    }

    /**
     * Sets the version of SDC server used for promotion creation
     *
     * @param sdcServerVersion version
     */
    public void setSdcServerVersion(Version sdcServerVersion) {
        this.sdcServerVersion = sdcServerVersion;
    }

    @Override
    public String toString() {
        // Produces "{id version}", for example "{p 3}". Unset values print as "null".
        return new StringBuilder("{").append(getPackageID()).append(" ").append(getPackageVCVersion())
            .append("}").toString();
    }

    /**
     * Sets package snapshot
     *
     * @param snapshot package snapshot
     */
    public void setSnapshot(PackageSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Returns the package snapshot
     *
     * @return package snapshot
     */
    @XmlElement(name = "snapshot")
    public PackageSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Sets sources
     *
     * @param sources sources
     */
    public void setSources(PackageSources sources) {
        this.sources = sources;
    }

    /**
     * Returns sources
     *
     * @return sources
     */
    @XmlElement(name = "sources")
    public PackageSources getSources() {
        return sources;
    }

    /**
     * Sets security settings in public promotion
     *
     * @param settings security settings or <code>null</code>
     */
    public void setSecurity(PackagePromotionSecurity settings) {
        this.security = settings;
    }

    /**
     * Returns security settings or <code>null</code>
     */
    @XmlElement(name = "security")
    public PackagePromotionSecurity getSecurity() {
        return security;
    }

    /**
     * Returns product name for this promotion
     *
     * @return the productName
     */
    @XmlAttribute(name = "product-name")
    public String getProductName() {
        return productName;
    }

    /**
     * Sets product name for this promotion
     *
     * @param productName the productName to set
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Gets public version
     *
     * @return public version
     */
    @XmlAttribute(name = "public-version")
    public String getPublicVersion() {
        return publicVersion;
    }

    /**
     * Sets public version
     *
     * @param publicVersion public version
     */
    public void setPublicVersion(String publicVersion) {
        this.publicVersion = publicVersion;
    }

    /**
     * Returns set of build URIs or <code>null</code>.
     *
     * @return set of build URIs or <code>null</code>.
     */
    @XmlElementWrapper(name = "build-uris")
    @XmlElement(name = "uri")
    public Set<URIValue> getBuildURIs() {
        return buildURIs;
    }

    /**
     * Sets build URIs.
     *
     * @param buildURIs build URIs
     */
    public void setBuildURIs(Set<URIValue> buildURIs) {
        this.buildURIs = buildURIs;
    }

}
