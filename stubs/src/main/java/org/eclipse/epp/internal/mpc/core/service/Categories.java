// Stand-in for the Eclipse Marketplace client's Categories (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories a node belongs to.
 */
public class Categories {

	private List<Category> category = new ArrayList<Category>();

	public List<Category> getCategory() {
		return category;
	}

	public void setCategory(List<Category> category) {
		this.category = category;
	}
}
