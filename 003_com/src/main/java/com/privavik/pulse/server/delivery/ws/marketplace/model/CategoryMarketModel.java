/*
 * Root wrapper that JAXB writes as a marketplace element with one category child; while no
 * category is set, the element is empty.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "marketplace")
public class CategoryMarketModel {
	private CategoryModel category;

	@XmlElement(name = "category")
	public CategoryModel getCategory() {
		return category;
	}

	public void setCategory(CategoryModel category) {
		this.category = category;
	}
}
