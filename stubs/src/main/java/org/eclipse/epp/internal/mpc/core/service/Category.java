// Stand-in for the Eclipse Marketplace client's Category (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A marketplace category and the nodes listed in it.
 */
public class Category extends Identifiable {

	private Integer count;
	private List<Node> node = new ArrayList<Node>();

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public List<Node> getNode() {
		return node;
	}

	public void setNode(List<Node> node) {
		this.node = node;
	}
}
