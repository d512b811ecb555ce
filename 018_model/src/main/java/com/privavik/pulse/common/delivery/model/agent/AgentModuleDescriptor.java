package com.privavik.pulse.common.delivery.model.agent;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A module that signing agents are told to load, by id. Equal when the ids are.
 */
public class AgentModuleDescriptor {

    private String id;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AgentModuleDescriptor))
            return false;
        String otherId = ((AgentModuleDescriptor) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
