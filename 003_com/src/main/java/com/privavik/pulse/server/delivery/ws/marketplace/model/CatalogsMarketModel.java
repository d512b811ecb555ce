/*
 * JAXB model of the catalogs listing: a marketplace root element whose catalog set is written
 * inside a catalogs wrapper element, one catalog element per entry.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The catalogs listing: <marketplace><catalogs><catalog .../>...</catalogs></marketplace>.
 */
@XmlRootElement(name = "marketplace")
public class CatalogsMarketModel {
    private Set<Catalog> catalog;

    /**
     * With the wrapper, a null set writes no catalogs element at all, while an empty set writes an
     * empty one.
     */
    @XmlElementWrapper(name = "catalogs")
    @XmlElement(name = "catalog")
    public Set<Catalog> getCatalog() {
        return catalog;
    }

    public void setCatalog(Set<Catalog> catalog) {
        this.catalog = catalog;
    }
}
