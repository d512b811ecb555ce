/*
 * Wraps a commit's key/value properties as a list of property elements for XML. The list is built
 * either empty or from a map, in the map's iteration order.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metadata")
public class CommitMetadata {

    /**
     * getEntry returns this list itself, so changes made by callers alter this object.
     */
    private List<CommitProperty> entry = new ArrayList<CommitProperty>();

    public CommitMetadata() {

    }

    public CommitMetadata(Map<String, String> props) {
        for (Map.Entry<String, String> entry : props.entrySet()) {
            this.entry.add(new CommitProperty(entry));
        }
    }

    @XmlElement(name = "property")
    public List<CommitProperty> getEntry() {
        return entry;
    }

    public void setEntry(List<CommitProperty> entry) {
        this.entry = entry;
    }

}
