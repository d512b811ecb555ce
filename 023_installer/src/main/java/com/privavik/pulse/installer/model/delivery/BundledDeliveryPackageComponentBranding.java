/*
 * Holds the display data for one component: id, title, description, a sorted set of sized images
 * and a sorted map of named string parameters. fromXML reads the id and title attributes, then
 * scans direct child elements; toXML writes the same layout into an element supplied by the
 * caller. isFilteredByPack reads a single parameter, and branding objects sort by id.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageComponentBranding implements Comparable<BundledDeliveryPackageComponentBranding> {
	
	private String id;
	private String title;
	private String description;
	private SortedSet<BundledSizedImage> images;
	private SortedMap<String, String> parameters;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SortedSet<BundledSizedImage> getImages() {
		return images;
	}

	public void setImages(SortedSet<BundledSizedImage> images) {
		this.images = images;
	}

	public static BundledDeliveryPackageComponentBranding fromXML(Element bundledPackageComponentBrandingElement) {
		BundledDeliveryPackageComponentBranding bpcb = new BundledDeliveryPackageComponentBranding();
		
		//set id
		bpcb.setId(bundledPackageComponentBrandingElement.getAttribute("id"));
		
		//set title
		bpcb.setTitle(bundledPackageComponentBrandingElement.getAttribute("title"));
		
		SortedSet<BundledSizedImage> images = new TreeSet<BundledSizedImage>();
		NodeList bundledPackageComponentBrandingElementNodeList = bundledPackageComponentBrandingElement.getChildNodes();
		SortedMap<String,String> parameters = new TreeMap<String,String>();
		
		for (int i = 0; i < bundledPackageComponentBrandingElementNodeList.getLength(); i++) {
			Node child = bundledPackageComponentBrandingElementNodeList.item(i);
			if ((child instanceof Element)) {
				Element el = (Element) child;
				// Each tag is tested by a separate if, and a repeated description child overwrites
				// the earlier text, so the last one wins.
				String tagName = el.getTagName();
				
				//handle description
				if ("description".equals(tagName)) {
					bpcb.setDescription(el.getTextContent());
				}

				//handle sized image
				if ("image".equals(tagName)) {
					// Image parsing is delegated to BundledSizedImage. The TreeSet keeps images in
					// that type's natural order and merges any that compare as equal.
					BundledSizedImage image = BundledSizedImage.fromXML(el);
					images.add(image);
				}
				
				//handle parameters
				if ("parameter".equals(tagName)) {
					// A later parameter with the same name replaces the earlier value in the map.
					parameters.put(el.getAttribute("name"), el.getTextContent());
				}
			}
		}
		// Images and parameters stay null rather than empty when no such child exists, which toXML
		// and isFilteredByPack both check for.
		if (!images.isEmpty()) {
			bpcb.setImages(images);
		}
		
		if (!parameters.isEmpty()) {
			bpcb.setParameters(parameters);
		}
		
		return bpcb;
	}

	public void toXML(Element bundledPackageComponentBrandingElement) {
		bundledPackageComponentBrandingElement.setAttribute("id", getId());
		bundledPackageComponentBrandingElement.setAttribute("title", getTitle());
		// Children are always written as description, then images, then parameters, whatever order
		// they had when parsed. A null or empty description writes no child, so it reads back as
		// null.
		if (this.description != null && this.description.length() > 0) {
			Element descriptionElement = bundledPackageComponentBrandingElement.getOwnerDocument().createElement("description");
			bundledPackageComponentBrandingElement.appendChild(descriptionElement);
			descriptionElement.setTextContent(this.description);
		}
		//add images
		if (this.images != null) {
			for (BundledSizedImage bundledDeliveryPackageImage : this.images) {
				Element imageElement = bundledPackageComponentBrandingElement.getOwnerDocument().createElement("image");
				bundledPackageComponentBrandingElement.appendChild(imageElement);
				bundledDeliveryPackageImage.toXML(imageElement);
			}			
		}
		//add parameters
		if (this.parameters != null) {
			for (Map.Entry<String, String> entry: this.parameters.entrySet()) {
				Element parameterElement = bundledPackageComponentBrandingElement.getOwnerDocument().createElement("parameter");
				bundledPackageComponentBrandingElement.appendChild(parameterElement);
				parameterElement.setAttribute("name", entry.getKey());
				parameterElement.setTextContent(entry.getValue());
			}
		}
	}

	@Override
	public int compareTo(BundledDeliveryPackageComponentBranding bundledPackageComponentBranding) {
		// Orders by id only, so id must be non-null on both sides.
		return this.id.compareTo(bundledPackageComponentBranding.id);
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public boolean isFilteredByPack() {
		SortedMap<String, String> parameters = getParameters();
		if (parameters == null) {
			return false;
		}
		String value = parameters.get("show.in.components.list");
		// The match is exact and case-sensitive: a value of false filters the component, while
		// False, a missing parameter or any other value does not.
		return "false".equals(value);
	}

}
