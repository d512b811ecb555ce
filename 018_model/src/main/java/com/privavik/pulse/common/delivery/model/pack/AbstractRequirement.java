/*
 * Base class for requirement types such as OptionalRequirement, holding four requirement
 * attributes. The version range passes through VersionRangeXmlAdapter to and from its text form,
 * while the other three values stay plain strings. Subclasses add their own attributes and
 * ordering on top.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * A p2 requirement: the capability namespace and name, the version range and an optional LDAP
 * filter, all written as attributes.
 */
public abstract class AbstractRequirement extends ModelObject {

    private String namespace;
    private String name;
    /**
     * Held as a parsed VersionRange object, while the XML stores its text under the attribute
     * "range".
     */
    private VersionRange versionRange;
    /**
     * The filter is kept as raw text and is not parsed here, so malformed filter text is stored
     * and written unchanged.
     */
    private String filter;

    @XmlAttribute(name = "namespace")
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The adapter converts between the range object and its text, and the attribute name "range"
     * differs from the property name.
     */
    @XmlAttribute(name = "range")
    @XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)
    public VersionRange getVersionRange() {
        return versionRange;
    }

    public void setVersionRange(VersionRange versionRange) {
        this.versionRange = versionRange;
    }

    @XmlAttribute(name = "filter")
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
