/*
 * Featured list written as repeated node elements, with a count attribute taken from the list
 * size.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;

public class FeaturedModel {
    protected List<CategoryNodeModel> node = new ArrayList<CategoryNodeModel>();
    private int featured;

    // the count is always taken from the current node list
    @XmlAttribute(name = "count")
    public int getFeatured() {
        return node.size();
    }

    public void setFeatured(int featured) {
        this.featured = featured;
    }

    @XmlElement(name = "node")
    public List<CategoryNodeModel> getNode() {
        return node;
    }

    public void setNode(List<CategoryNodeModel> node) {
        this.node = node;
    }

    /**
     * Copies only the nodes, not any identity fields, appending one CategoryNodeModel per service
     * Node in list order. The category's node list must be non-null. Each repeated call appends
     * again, so a list of 3 nodes read twice gives count 6.
     */
    public void fromIdentifiable(Category c) throws Exception {
        List<Node> mpcNode = c.getNode();
        for (Node n : mpcNode) {
            CategoryNodeModel node = new CategoryNodeModel();
            node.fromIdentifiable(n);
            this.node.add(node);
        }
    }
}
