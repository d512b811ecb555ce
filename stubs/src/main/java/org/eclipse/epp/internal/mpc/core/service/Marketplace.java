// Stand-in for the Eclipse Marketplace client's Marketplace (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A marketplace answer document: the nodes it lists.
 */
public class Marketplace {

	private List<Node> node = new ArrayList<Node>();

	public List<Node> getNode() {
		return node;
	}

	public void setNode(List<Node> node) {
		this.node = node;
	}
}
