/*
 * Base JAXB model that writes id, name and url as XML attributes of whichever element a subclass
 * is mapped to. fromIdentifiable fills all three from a marketplace service object.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import javax.xml.bind.annotation.XmlAttribute;

import org.eclipse.epp.internal.mpc.core.service.Identifiable;

/**
 * The id, name and url attributes that the marketplace answers give each category, node and
 * market.
 */
public class IdentifiableModel {
    private String id;
    private String name;
    private String url;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "url")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Overwrites all three fields, even with null when the source has none; a null identifiable
     * throws NullPointerException.
     */
    public void fromIdentifiable(Identifiable identifiable) {
        this.id = identifiable.getId();
        this.name = identifiable.getName();
        this.url = identifiable.getUrl();
    }
}
