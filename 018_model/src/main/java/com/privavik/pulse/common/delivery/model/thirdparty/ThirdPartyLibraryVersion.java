/*
 * Models one version of a third-party library and maps it to and from a third-party XML element
 * through JAXB annotations on its getters. Identity is id plus version: compareTo orders by id and
 * then version, equals is built on compareTo, and hashCode uses only the id, so equal objects
 * share a hash. The exposed set is a TreeSet subclass that makes this object the parent of each
 * entry added to it, and setExposed copies its input into a fresh one of these. doReload and clone
 * copy fields from or into another instance, and they share the collection references instead of
 * copying the sets. The link to the owning library is left out of the XML.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

@XmlRootElement(name = "third-party")
@MetaDataPath(base = "third-party", nesting = 2, name = "third-party.xml")
public class ThirdPartyLibraryVersion extends ImmutableModelObject implements Comparable<ThirdPartyLibraryVersion> {

    private String id;

    private Version version;

    private String title;

    private SortedSet<URIValue> importedFrom;

    private SortedSet<URIValue> referencedSites;

    private SortedSet<SoftwarePackDependency> packDependencies;

    private SortedSet<ThirdPartyLibraryDependency> thirdPartyDependencies;

    private ThirdPartyLibrary thirdPartySite;

    /**
     * Starts as the parenting set, so entries added through the set that getExposed returns also
     * get this object as their parent.
     */
    private SortedSet<ExposedIU> exposed = new ParentingTreeSet();

    private boolean proxyUsedForImport;

    private ThirdPartyLibraryVersionMode mode;

    private boolean importAll;

    /**
     * Inner class, so ThirdPartyLibraryVersion.this refers to the owning version; each element
     * passing through add or addAll has that version set as its parent before it is stored.
     */
    private final class ParentingTreeSet extends TreeSet<ExposedIU> {

        private static final long serialVersionUID = -4326552021093405664L;

        @Override
        public boolean add(ExposedIU e) {
            e.setParent(ThirdPartyLibraryVersion.this);
            return super.add(e);
        }

        @Override
        public boolean addAll(Collection<? extends ExposedIU> c) {
            // Parents are set on the whole input before any element is inserted, so elements that
            // the set rejects as duplicates still get their parent changed.
            for (ExposedIU iu : c) {
                iu.setParent(ThirdPartyLibraryVersion.this);
            }
            return super.addAll(c);
        }

    }

    public ThirdPartyLibraryVersion() {
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    @XmlElementWrapper(name = "exposed")
    @XmlElement(name = "iu")
    public SortedSet<ExposedIU> getExposed() {
        return exposed;
    }

    /**
     * Copies into a new parenting set instead of keeping the caller's set, so each element is
     * re-parented to this object; a null argument makes addAll throw.
     */
    public void setExposed(SortedSet<ExposedIU> elements) {
        this.exposed = new ParentingTreeSet();
        this.exposed.addAll(elements);
    }

    @XmlElementWrapper(name = "imported")
    @XmlElement(name = "from")
    public SortedSet<URIValue> getImportedFrom() {
        return importedFrom;
    }

    public void setImportedFrom(SortedSet<URIValue> importedFrom) {
        this.importedFrom = importedFrom;
    }

    @XmlElementWrapper(name = "referenced")
    @XmlElement(name = "site")
    public SortedSet<URIValue> getReferencedSites() {
        return referencedSites;
    }

    public void setReferencedSites(SortedSet<URIValue> referencedSites) {
        this.referencedSites = referencedSites;
    }

    @XmlAttribute(name = "importAll")
    public boolean isImportAll() {
        return importAll;
    }

    @XmlElementWrapper(name = "pack")
    @XmlElement(name = "dependency")
    public SortedSet<SoftwarePackDependency> getPackDependencies() {
        return packDependencies;
    }

    public void setPackDependencies(SortedSet<SoftwarePackDependency> packDependencies) {
        this.packDependencies = packDependencies;
    }

    @XmlElementWrapper(name = "thirdParty")
    @XmlElement(name = "dependency")
    public SortedSet<ThirdPartyLibraryDependency> getThirdPartyDependencies() {
        return thirdPartyDependencies;
    }

    public void setThirdPartyDependencies(SortedSet<ThirdPartyLibraryDependency> thirdPartyDependencies) {
        this.thirdPartyDependencies = thirdPartyDependencies;
    }

    /**
     * Transient, so the back-reference to the owning library is not written to XML and stays null
     * after unmarshalling until setThirdPartySite is called.
     */
    @XmlTransient
    public ThirdPartyLibrary getThirdPartySite() {
        return thirdPartySite;
    }

    public void setThirdPartySite(ThirdPartyLibrary thirdPartySite) {
        this.thirdPartySite = thirdPartySite;
    }

    public void setProxyUsedForImport(boolean proxyUsedForImport) {
        this.proxyUsedForImport = proxyUsedForImport;
    }

    @XmlAttribute(name = "proxyUsedForImport")
    public boolean isProxyUsedForImport() {
        return proxyUsedForImport;
    }

    /**
     * Ordering uses only id and version, both compared through CompareUtil.nullSafeCompare; title,
     * mode and the collections never take part.
     */
    @Override
    public int compareTo(ThirdPartyLibraryVersion o) {
        if (this == o) {
            return 0;
        }

        int ret = CompareUtil.nullSafeCompare(getId(), o.getId());
        if (ret != 0) {
            return ret;
        }

        return CompareUtil.nullSafeCompare(getVersion(), o.getVersion());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ThirdPartyLibraryVersion)) {
            return false;
        }
        // Equality follows compareTo, so two objects with the same id and version are equal even
        // when their titles or dependency sets differ.
        if (compareTo((ThirdPartyLibraryVersion) obj) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the id, which stays consistent with equals because equal objects have equal
        // ids; versions of the same library therefore share a hash, and a null id hashes to 0.
        return id == null ? 0 : 17 * id.hashCode();
    }

    /**
     * Replaces the content with another instance's content but keeps this object's id, version and
     * thirdPartySite; an argument of another type fails the cast with ClassCastException. The
     * exposed set is taken as it is, so its entries keep the parent they already had.
     */
    @Override
    public void doReload(ImmutableModelObject data) {
        ThirdPartyLibraryVersion toReload = (ThirdPartyLibraryVersion) data;
        exposed = toReload.exposed;
        importedFrom = toReload.importedFrom;
        referencedSites = toReload.referencedSites;
        packDependencies = toReload.packDependencies;
        thirdPartyDependencies = toReload.thirdPartyDependencies;
        proxyUsedForImport = toReload.proxyUsedForImport;
        mode = toReload.mode;
        title = toReload.title;
        importAll = toReload.importAll;
    }

    @Override
    public String toString() {
        // Prints as {title version}, and missing values appear as null.
        return new StringBuilder().append('{').append(getTitle()).append(' ').append(getVersion()).append('}').toString();
    }

    @Override
    public IStatus validate() {
        // The id is checked first, so when both id and version are missing only the id is
        // reported.
        if (id == null) {
            return invalidAttribute("id");
        }
        if (version == null) {
            return invalidAttribute("version");
        }
        return Status.OK_STATUS;
    }

    @Override
    public ThirdPartyLibraryVersion clone() {
        ThirdPartyLibraryVersion value = new ThirdPartyLibraryVersion();
        value.id = this.id;
        value.title = this.title;
        value.version = this.version;
        value.exposed = this.exposed;
        value.importedFrom = this.importedFrom;
        value.referencedSites = this.referencedSites;
        value.packDependencies = this.packDependencies;
        value.thirdPartyDependencies = this.thirdPartyDependencies;
        value.proxyUsedForImport = this.proxyUsedForImport;
        value.importAll = this.importAll;
        value.mode = this.mode;

        return value;
    }

    public void setMode(ThirdPartyLibraryVersionMode mode) {
        this.mode = mode;
    }

    @XmlAttribute(name = "mode")
    public ThirdPartyLibraryVersionMode getMode() {
        // Only a mode that was set explicitly is returned as stored.
        if (mode != null) {
            return mode;
        }
        // no mode set: fall back to update site
        return ThirdPartyLibraryVersionMode.UPDATESITE;
    }

    public void setImportAll(boolean importAll) {
        this.importAll = importAll;
    }

}
