package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A requirement that a delivery package may choose to include, by its id; the title names it for
 * the administrator. Ordered by id.
 */
public class OptionalRequirement extends AbstractRequirement implements Comparable<OptionalRequirement> {

    private String id;
    private String title;
    private InstallableRoot parent;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @XmlTransient
    public InstallableRoot getParent() {
        return parent;
    }

    public void setParent(InstallableRoot parent) {
        this.parent = parent;
    }

    @Override
    public int compareTo(OptionalRequirement other) {
        if (this == other)
            return 0;
        return CompareUtil.nullSafeCompare(id, other.id);
    }
}
