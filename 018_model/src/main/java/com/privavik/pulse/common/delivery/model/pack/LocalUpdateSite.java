package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An update site inside a pack version's folder, by its path relative to the version's update
 * site. Ordered by path.
 */
public class LocalUpdateSite extends ModelObject implements Comparable<LocalUpdateSite> {

    private String path;

    @XmlAttribute(name = "path")
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(LocalUpdateSite other) {
        if (this == other)
            return 0;
        return CompareUtil.nullSafeCompare(path, other.path);
    }
}
