/*
 * Builds a category view: identity fields are copied through IdentifiableModel, then each service
 * Node becomes a CategoryNodeModel, written as repeated node elements.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.eclipse.epp.internal.mpc.core.service.Category;
import org.eclipse.epp.internal.mpc.core.service.Node;

public class CategoryModel extends IdentifiableModel {
    protected List<CategoryNodeModel> node = new ArrayList<CategoryNodeModel>();

    @XmlElement(name = "node")
    public List<CategoryNodeModel> getNode() {
        return node;
    }

    public void setNode(List<CategoryNodeModel> node) {
        this.node = node;
    }

    /**
     * Appends rather than replaces, so a second call on the same instance lists each node twice. A
     * null node list adds nothing and leaves the list as it was.
     */
    public void fromIdentifiable(Category category) {
        super.fromIdentifiable(category);
        List<Node> mpcNode = category.getNode();
        if (mpcNode != null) {
            for (Node n : mpcNode) {
                CategoryNodeModel node = new CategoryNodeModel();
                node.fromIdentifiable(n);
                this.node.add(node);
            }
        }
    }
}
