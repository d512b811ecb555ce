/*
 * Holds one catalog software entry's identity (type, source, id and version) plus a featured flag
 * and a source-version string, and exposes them as XML attributes through JAXB getters. Ordering
 * and equality are both built from the identity fields. compareTo ranks by type, then source, then
 * id, then version, while equals also takes the featured flag into account. The version getter
 * substitutes the OSGi empty version when none is set, so XML output and comparisons see a
 * non-null version.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareMeta;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class MarketplaceCatalogSoftwareMetadata extends ModelObject
        implements Comparable<SecureCatalogSoftwareMeta>, SecureCatalogSoftwareMeta {
    /**
     * Compared first in compareTo, which calls its compareTo directly, so it must be set before
     * ordering.
     */
    private SecureCatalogSoftwareType type;
    private String source;
    private String sourceVersion;
    private String id;
    private boolean featured;
    private Version version;

    public MarketplaceCatalogSoftwareMetadata() {
        super();
    }

    @XmlAttribute
    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    @Override
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    @XmlAttribute
    public Version getVersion() {
        // An unset version reads as the empty version, 0.0.0, both for XML marshalling through the
        // adapter and for compareTo.
        if (this.version == null)
            return Version.emptyVersion;
        return this.version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    @Override
    @XmlAttribute(name = "type")
    public SecureCatalogSoftwareType getType() {
        return type;
    }

    public void setType(SecureCatalogSoftwareType type) {
        this.type = type;
    }

    @Override
    @XmlAttribute(name = "source")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @XmlAttribute(name = "source-version")
    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    @Override
    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstalls(Integer installs) {
    }

    public Integer getInstalls() {
        return null;
    }

    public void setInstallsRecent(Integer installs) {
    }

    public Integer getInstallsRecent() {
        return null;
    }

    @Override
    public int compareTo(SecureCatalogSoftwareMeta meta) {
        if (this == meta)
            return 0;

        // The type, source and id of this object are dereferenced without null checks, so all
        // three must be set before ordering. A tie falls through to the next field: with equal
        // types and sources, ids "a" and "b" give a negative result at the id step.
        int typeCompare = type.compareTo(meta.getType());

        if (typeCompare != 0)
            return typeCompare;

        int sourceCompare = source.compareTo(meta.getSource());

        if (sourceCompare != 0)
            return sourceCompare;

        int idCompare = id.compareTo(meta.getId());

        if (idCompare != 0)
            return idCompare;

        // Uses getVersion(), so an unset version falls back to the empty version here.
        return getVersion().compareTo(meta.getVersion());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Only this class counts, so other SecureCatalogSoftwareMeta implementations are never
        // equal to it, even though compareTo accepts them.
        if (!(obj instanceof MarketplaceCatalogSoftwareMetadata))
            return false;

        final MarketplaceCatalogSoftwareMetadata meta = (MarketplaceCatalogSoftwareMetadata) obj;

        if (id == null) {
            if (meta.id != null)
                return false; // else fall through;
        } else if (!id.equals(meta.id))
            return false;

        if (type == null) {
            if (meta.type != null)
                return false; // else fall through;
        } else if (!type.equals(meta.type))
            return false;

        if (source == null) {
            if (meta.source != null)
                return false; // else fall through;
        } else if (!source.equals(meta.source))
            return false;

        // Compares the raw field, not getVersion(), so an unset version differs here from an
        // explicit empty version, although compareTo treats them as equal.
        if (version == null) {
            if (meta.version != null)
                return false; // else fall through;
        } else if (!version.equals(meta.version))
            return false;

        // featured is part of equality but not of ordering, so two entries can compare as 0 yet be
        // unequal.
        return featured == meta.featured;
    }
}
