/*
 * Represents a category that groups component ids under an optional branding. fromXML reads the id
 * attribute, then scans direct children: component elements add their ids to a sorted set, and a
 * branding element is parsed with this category passed in. toXML writes the id, a branding child
 * if one is present, then one component child per id.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageComponentCategory {
	
	private String id; 
	private BundledDeliveryPackageComponentCategoryBranding branding;
	private SortedSet<String> components;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BundledDeliveryPackageComponentCategoryBranding getBranding() {
		return branding;
	}

	public void setBranding(BundledDeliveryPackageComponentCategoryBranding branding) {
		this.branding = branding;
	}

	public SortedSet<String> getComponents() {
		return components;
	}

	public void setComponents(SortedSet<String> components) {
		this.components = components;
	}

	public static BundledDeliveryPackageComponentCategory fromXML(Element bundledPackageComponentCategoryElement) {
		BundledDeliveryPackageComponentCategory bundledPackageComponentCategory = new BundledDeliveryPackageComponentCategory();
		
		// The id must be set before the loop, because the branding parser copies its category id
		// from this partly built object.
		bundledPackageComponentCategory.setId(bundledPackageComponentCategoryElement.getAttribute("id"));
		
		SortedSet<String> componentIDs = new TreeSet<String>();
		NodeList bundledPackageComponentCategoryElementNodeList = bundledPackageComponentCategoryElement.getChildNodes();
		for (int i = 0; i < bundledPackageComponentCategoryElementNodeList.getLength(); i++) {
			Node child = bundledPackageComponentCategoryElementNodeList.item(i);
			if ((child instanceof Element)) {
				Element el = (Element) child;
				String tagName = el.getTagName();
				
				//handle component
				if ("component".equals(tagName)) {
					//add component id
					componentIDs.add(el.getAttribute("id"));
				}
				
				//handle branding 
				if ("branding".equals(tagName)) {
					// If several branding children exist, each one is parsed and the last replaces
					// the others.
					BundledDeliveryPackageComponentCategoryBranding branding = BundledDeliveryPackageComponentCategoryBranding.fromXML(el, bundledPackageComponentCategory);
					bundledPackageComponentCategory.setBranding(branding);
				}
			}
		}
		// Unlike the branding classes, the component set is stored even when it is empty, so a
		// parsed category never has null components.
		bundledPackageComponentCategory.setComponents(componentIDs);
		return bundledPackageComponentCategory;
	}

	public void toXML(Element bundledDeliveryPackageComponentCategoryElement) {
		//set id
		bundledDeliveryPackageComponentCategoryElement.setAttribute("id", getId());
		
		//set branding
		if (this.branding != null) {
			Element brandingElement = bundledDeliveryPackageComponentCategoryElement.getOwnerDocument().createElement("branding");
			bundledDeliveryPackageComponentCategoryElement.appendChild(brandingElement);
			this.branding.toXML(brandingElement);
		}
		
		//set components 
		if (this.components != null) {
			// Ids are written in the set's order; after fromXML that order is sorted, so ids c, a,
			// c read in come out as a, c.
			for (String component : this.components) {
				Element componentElement = bundledDeliveryPackageComponentCategoryElement.getOwnerDocument().createElement("component");
				bundledDeliveryPackageComponentCategoryElement.appendChild(componentElement);

				componentElement.setAttribute("id", component);	
			}
		}
	}
}
