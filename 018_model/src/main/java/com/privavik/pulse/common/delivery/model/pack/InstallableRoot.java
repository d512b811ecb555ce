/*
 * JAXB-bound model element for one installable root: an id and version with sorted sets of
 * requirements, optional requirements and local update sites for metadata and artifacts. It holds
 * a back-link to its ExposedSoftware parent that is kept out of XML. It sets itself as parent on
 * each optional requirement once both the parent and the optional requirements are present,
 * whichever setter runs last. Instances order by id alone.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class InstallableRoot extends ModelObject implements Comparable<InstallableRoot> {

    private String id;
    private Version version;
    private SortedSet<Requirement> requirements;
    private SortedSet<LocalUpdateSite> metadata;
    private SortedSet<LocalUpdateSite> artifacts;
    private SortedSet<OptionalRequirement> optionalRequirements;
    
    /**
     * Not serialized, since its getter is XmlTransient, so it only gets a value through setParent.
     */
    private ExposedSoftware parent;
    
    @XmlAttribute(name="id")
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    @XmlAttribute(name="version")
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    public Version getVersion() {
        return version;
    }
    
    public void setVersion(Version version) {
        this.version = version;
    }
    
    @XmlElement(name="requirement")
    public SortedSet<Requirement> getRequirements() {
        return requirements;
    }
    
    public void setRequirements( SortedSet<Requirement> requirements ) {
        this.requirements = requirements;
    }
    
    @XmlElement(name="metadata")
    public SortedSet<LocalUpdateSite> getMetadata() {
        return metadata;
    }
    
    public void setMetadata(SortedSet<LocalUpdateSite> metadata) {
        this.metadata = metadata;
    }
    
    @XmlElement(name="artifacts")
    public SortedSet<LocalUpdateSite> getArtifacts() {
        return artifacts;
    }
    
    public void setArtifacts(SortedSet<LocalUpdateSite> artifacts) {
        this.artifacts = artifacts;
    }

    @XmlElement(name="optional-requirement")
    public SortedSet<OptionalRequirement> getOptionalRequirements() {
        return optionalRequirements;
    }
    
    public void setOptionalRequirements(SortedSet<OptionalRequirement> optionalRequirements) {
        this.optionalRequirements = optionalRequirements;
        
        // Back-links are only written while a parent is already present; if setParent runs later
        // it writes them then, so either call order ends with every optional requirement pointing
        // at this root.
        if ((optionalRequirements != null) && (parent != null))
            for (OptionalRequirement req : optionalRequirements)
                req.setParent(this);
    }

    @Override
    public int compareTo(InstallableRoot other) {
        if (this == other)
            return 0;
        return CompareUtil.nullSafeCompare(getId(), other.getId());
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Installable Root ").append(getId()).append(" : ").append(getVersion()).toString();
    }
    
    public void setParent(ExposedSoftware parent) {
        this.parent = parent;

        // Setting a null parent skips the loop and leaves the optional requirements' existing
        // back-links untouched.
        if ((optionalRequirements != null) && (parent != null))
            for (OptionalRequirement req : optionalRequirements)
                req.setParent(this);        
    }
    
    @XmlTransient
    public ExposedSoftware getParent() {
        return parent;
    }
    
    /**
     * Scans the optional requirements in their sort order and returns the title of the first whose
     * id equals the argument; null when the set is unset or nothing matches.
     */
    public String getTitleForOptionalID(String id) {
        if( optionalRequirements == null )
            return null;
        for( OptionalRequirement req : optionalRequirements ) {
            if( req.getId().equals( id ) )
                return req.getTitle();
        }
        return null;
    }
}
