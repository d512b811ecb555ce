/*
 * JAXB bean holding a list of AgentModuleDescriptor objects, written as repeated descriptor
 * elements, plus a sequence id written as the sequenceid attribute.
 */
package com.privavik.pulse.common.delivery.model.agent;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class AgentModuleDescriptors {
    private List<AgentModuleDescriptor> descriptors; 
    /**
     * Defaults to 0 until it is set.
     */
    private long descriptorsSequenceID;

    @XmlAttribute (name="sequenceid")
    public long getDescriptorsSequenceID() {
        return descriptorsSequenceID;
    }

    public void setDescriptorsSequenceID(long descriptorsSequenceID) {
        this.descriptorsSequenceID = descriptorsSequenceID;
    }

    @XmlElement (name="descriptor")
    public List<AgentModuleDescriptor> getDescriptors() {
        // Returns the stored list itself, so callers share it with this bean. It is null until
        // setDescriptors is called.
        return descriptors;
    }

    public void setDescriptors(List<AgentModuleDescriptor> descriptors) {
        this.descriptors = descriptors;
    }
}
