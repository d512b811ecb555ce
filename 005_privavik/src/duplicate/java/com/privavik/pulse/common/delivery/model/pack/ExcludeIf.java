/*
 * Models one exclusion rule read from XML: a pack id with an optional version range, and an
 * optional family. Matching against a pack version is done elsewhere. Instances sort by pack id,
 * then family, then range.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class ExcludeIf extends ModelObject implements Comparable<ExcludeIf> {
    private String packId;

    private VersionRange versionRange;

    private String family;

    @XmlAttribute(name = "pack")
    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    /**
     * @param family
     *            the family to set
     */
    public void setFamily(String family) {
        this.family = family;
    }

    /**
     * @return the family
     */
    @XmlAttribute(name = "family")
    public String getFamily() {
        return family;
    }

    @XmlAttribute(name = "range", required = false)
    @XmlJavaTypeAdapter(value = VersionRangeXmlAdapter.class)
    public VersionRange getVersionRange() {
        // An unset range reads as VersionRange.emptyRange rather than null, so callers can call
        // isIncluded on the result without a null check.
        if (this.versionRange == null) {
            return VersionRange.emptyRange;
        }
        return versionRange;
    }

    public void setVersionRange(VersionRange versionRange) {
        this.versionRange = versionRange;
    }

    @Override
    public int compareTo(ExcludeIf o) {
        // Each key is compared with CompareUtil.nullSafeCompare, so a null pack id or family is
        // ordered rather than throwing; the range compared is the getter's value, so an unset
        // range compares as emptyRange.
        if (this == o) {
            return 0;
        }

        int compare = CompareUtil.nullSafeCompare(getPackId(), o.getPackId());
        if (compare != 0) {
            return compare;
        }

        compare = CompareUtil.nullSafeCompare(getFamily(), o.getFamily());
        if (compare != 0) {
            return compare;
        }

        return CompareUtil.nullSafeCompare(getVersionRange(), o
                .getVersionRange());
    }
}
