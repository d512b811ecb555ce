/*
 * Node view that adds a favorited count to the identity fields copied by IdentifiableModel.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import javax.xml.bind.annotation.XmlElement;

import org.eclipse.epp.internal.mpc.core.service.Node;

public class CategoryNodeModel extends IdentifiableModel {
    private int favorited;

    @XmlElement(name = "favorited")
    public int getFavorited() {
        return favorited;
    }

    public void setFavorited(int favorited) {
        this.favorited = favorited;
    }

    public void fromIdentifiable(Node node) {
        super.fromIdentifiable(node);
        // A null favorited value becomes 1; any other value is unboxed unchanged, so 5 stays 5.
        this.favorited = node.getFavorited() == null ? 1 : node.getFavorited();
    }
}
