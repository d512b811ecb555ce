/*
 * JAXB mapping for a "products" XML root, whose repeated "product" child elements are bound to a
 * list of JetBrainsProduct objects through the annotated getter.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "products")
public class JetBrainsProducts {

    private List<JetBrainsProduct> products;

    @XmlElement(name = "product")
    public List<JetBrainsProduct> getProducts() {
        return products;
    }

    public void setProducts(List<JetBrainsProduct> products) {
        this.products = products;
    }
}
