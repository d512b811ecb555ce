/*
 * Holds the version string, label, description and timestamp of one package snapshot, writes them
 * as attributes of a DOM element and reads them back. Snapshots are ordered by parsing their
 * version strings as OSGi versions.
 */
package com.privavik.pulse.installer.model.delivery;

import org.osgi.framework.Version;
import org.w3c.dom.Element;

public class BundledDeliveryPackageSnapshot implements Comparable<BundledDeliveryPackageSnapshot> {
    private String version;
    private String label;
    private String description; 
    private long when;
    
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    
    public long getWhen() {
        return when;
    }
    public void setWhen(long when) {
        this.when = when;
    }
    
    /**
     * Writes the four fields as attributes of the caller's element. The timestamp is stored as a
     * decimal string so fromXML can parse it back with Long.valueOf.
     */
    public void toXML(Element node) {
        node.setAttribute("label", label);
        node.setAttribute("description", description);
        node.setAttribute("version", version);
        node.setAttribute("when", String.valueOf(when));
    }
    
    /**
     * An absent or empty "when" gives 0, and a non-numeric one makes Long.valueOf throw
     * NumberFormatException.
     */
    public static BundledDeliveryPackageSnapshot fromXML(Element node) {
        BundledDeliveryPackageSnapshot result = new BundledDeliveryPackageSnapshot();
        
        result.label = node.getAttribute("label");
        result.description = node.getAttribute("description");
        result.version = node.getAttribute("version");
        // a missing attribute is returned as an empty string
        result.when = node.getAttribute("when") == null || node.getAttribute("when").isEmpty() ? 0 : Long.valueOf(node.getAttribute("when")); 
        
        return result;
    }

    /**
     * Versions are compared segment by segment as numbers, so "1.10" sorts after "1.2", though as
     * plain text it would sort before. A null version on this side sorts first, and a null only on
     * the other side puts this one after it.
     */
    public int compareTo(BundledDeliveryPackageSnapshot o) {
        if (this == o)
            return 0;
        if (version == null)
            return -1;
        if (version != null && o.version == null)
            return 1;
        Version v1 = Version.parseVersion(version);
        Version v2 = Version.parseVersion(o.version);
        return v1.compareTo(v2);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('{').append(label).append(" : ").append(version).append('}');
        return buffer.toString();
    }
}
