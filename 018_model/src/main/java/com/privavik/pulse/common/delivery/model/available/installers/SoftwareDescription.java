/*
 * Describes one extra piece of software by title and OSGi Version, bound as two XML attributes,
 * with the version going through VersionXmlAdapter. compareTo orders entries by title and then by
 * version, for the SortedSet that holds them.
 */
package com.privavik.pulse.common.delivery.model.available.installers;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class SoftwareDescription implements Comparable<SoftwareDescription> {

    private String title;
    private Version version;
    
    public SoftwareDescription() {
    }
    
    @XmlAttribute(name = "title")
    public String getTitle() {
        return title;
    }
    
    public void setTitle( String title ) {
        this.title = title;
    }
    
    @XmlAttribute(name = "version")
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    public Version getVersion() {
        return version;
    }
    
    public void setVersion( Version version ) {
        this.version = version;
    }
    

    @Override
    public int compareTo(SoftwareDescription other) {
        if(this == other) return 0;
        // Null titles sort first; when both titles are null the result is 0 and the versions are
        // not compared.
        if(title == null) {
            if(other.getTitle() == null) return 0;
            return -1;
        } else {
            if(other.getTitle() == null) return 1;
        }
        int cmp = title.compareTo(other.title);
        if(cmp != 0) return cmp;
        if(version == null) {
            if(other.version == null) return 0;
            return -1;
        } else {
            if(other.version == null) return 1;
        }
        // OSGi Version compares numerically part by part, so version 1.10 of a title sorts after
        // 1.9.
        return version.compareTo(other.getVersion());
    }
}
