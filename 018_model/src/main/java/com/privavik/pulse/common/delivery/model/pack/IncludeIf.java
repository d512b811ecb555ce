/*
 * Model element, bound to XML through JAXB annotations on its getters, that names a pack by id
 * with an optional version range and filter and carries nested exclude-if entries. Its natural
 * ordering lets instances sit in sorted sets.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class IncludeIf extends ModelObject implements Comparable<IncludeIf> {

    private String packId;
    private VersionRange versionRange;
    private String filter;
    private SortedSet<ExcludeIf> excludeIfs;

    @XmlAttribute(name = "pack")
    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    @XmlAttribute(name = "range", required = false)
    @XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)
    public VersionRange getVersionRange() {
        // An unset range reads as VersionRange.emptyRange, so a null field and an explicit empty
        // range compare as equal and print the same.
        if (versionRange == null)
            return VersionRange.emptyRange;
        return versionRange;
    }

    public void setVersionRange(VersionRange versionRange) {
        this.versionRange = versionRange;
    }

    @XmlAttribute(name = "filter", required = false)
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The set is stored as given and stays null when no exclude-if elements were set.
     */
    @XmlElement(name = "exclude-if", required = false)
    public SortedSet<ExcludeIf> getExcludeIfs() {
        return excludeIfs;
    }

    public void setExcludeIfs(SortedSet<ExcludeIf> optionals) {
        this.excludeIfs = optionals;
    }

    @Override
    public int compareTo(IncludeIf o) {
        if (this == o)
            return 0;
        int compareTo = CompareUtil.nullSafeCompare(getPackId(), o.getPackId());
        if (compareTo != 0)
            return compareTo;
        compareTo = CompareUtil.nullSafeCompare(getVersionRange(), o.getVersionRange());
        if (compareTo != 0)
            return compareTo;
        compareTo = CompareUtil.nullSafeCompare(getFilter(), o.getFilter());
        return compareTo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Include ");
        if (packId != null) {
            sb.append("[");
            sb.append(packId);
            sb.append("]");
        }
        // Reads the field rather than the getter but applies the same empty-range fallback, so the
        // range part is always printed.
        VersionRange range = ( (versionRange != null) ? versionRange : VersionRange.emptyRange );
        sb.append(" in range [");
        sb.append(range);
        sb.append("]");
        if (filter != null) {
            sb.append( " with filter [");
            sb.append(filter);
            sb.append("]");
        }
        // Only the number of exclude entries is shown, not their content.
        if (excludeIfs != null) {
            sb.append(" excludes [");
            sb.append(excludeIfs.size());
            sb.append("]");
        }        
        return sb.toString();
    }
    
}
