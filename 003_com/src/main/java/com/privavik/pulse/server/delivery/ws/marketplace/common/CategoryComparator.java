/*
 * Orders categories by name ignoring case, breaking ties by id so two categories with the same
 * name still compare as distinct.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import java.util.Comparator;

import org.eclipse.epp.internal.mpc.core.service.Category;

public class CategoryComparator implements Comparator<Category> {

	@Override
	public int compare(Category o1, Category o2) {
		int res = 0;
		res = o1.getName().compareToIgnoreCase(o2.getName());
		if (res != 0) {
			return res;
		}
		return o1.getId().compareTo(o2.getId());
	}

}
