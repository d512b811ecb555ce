/*
 * Holds a category's display title, description and sorted images, together with the id of the
 * category it belongs to. The category id is not part of the XML: fromXML copies it from the
 * category object passed in, and toXML writes only the title attribute, a description child when
 * there is text, and one image child per image. Parsing therefore needs the owning category's id
 * to be set first.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageComponentCategoryBranding {
	
	/**
	 * Set only from the owning category during fromXML, or through the setter; it is never read
	 * from or written to the element.
	 */
	private String categoryId;
	private String title;
	private String description;
	private SortedSet<BundledSizedImage> images;
	
	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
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

	public static BundledDeliveryPackageComponentCategoryBranding fromXML(Element bundledPackageComponentCategoryBrandingElement, BundledDeliveryPackageComponentCategory category) {
		BundledDeliveryPackageComponentCategoryBranding bpccb = new BundledDeliveryPackageComponentCategoryBranding();
		
		//set category id. copy from owning category.
		bpccb.setCategoryId(category.getId());
		
		//set title
		bpccb.setTitle(bundledPackageComponentCategoryBrandingElement.getAttribute("title"));
		
		SortedSet<BundledSizedImage> images = new TreeSet<BundledSizedImage>();
		NodeList bundledPackageComponentCategoryBrandingElementNodeList = bundledPackageComponentCategoryBrandingElement.getChildNodes();
		for (int i = 0; i < bundledPackageComponentCategoryBrandingElementNodeList.getLength(); i++) {
			Node child = bundledPackageComponentCategoryBrandingElementNodeList.item(i);
			if ((child instanceof Element)) {
				Element el = (Element) child;
				String tagName = el.getTagName();
				
				//set description
				if ("description".equals(tagName)) {
					// A repeated description child overwrites the previous text, so the last one
					// wins.
					bpccb.setDescription(el.getTextContent());
				}

				//set sized images
				if ("image".equals(tagName)) {
					// Each image child is parsed by BundledSizedImage, and images that compare as
					// equal in its ordering merge into one set entry.
					BundledSizedImage image = BundledSizedImage.fromXML(el);
					images.add(image);
				}
			}
		}
		
		// Images stay null, not an empty set, when the element has no image children.
		if (!images.isEmpty()) {
			bpccb.setImages(images);
		}
		return bpccb;
	}

	public void toXML(Element bundledDeliveryPackageComponentCategoryBrandingElement) {
		//set title
		bundledDeliveryPackageComponentCategoryBrandingElement.setAttribute("title", getTitle());
		
		//set description element
		if (this.description!=null && this.description.length()>0) {
			// Only a non-empty description gets a child; null or empty text writes nothing, and
			// the description then reads back as null.
			Element descriptionElement = bundledDeliveryPackageComponentCategoryBrandingElement.getOwnerDocument().createElement("description");
			bundledDeliveryPackageComponentCategoryBrandingElement.appendChild(descriptionElement);
			descriptionElement.setTextContent(this.description);
		}
		
		//add images 
		if (this.images != null) {
			for (BundledSizedImage bundledDeliveryPackageImage : this.images) {
				Element bundledDeliveryPackageImageElement = bundledDeliveryPackageComponentCategoryBrandingElement.getOwnerDocument().createElement("image");
				bundledDeliveryPackageComponentCategoryBrandingElement.appendChild(bundledDeliveryPackageImageElement);
				bundledDeliveryPackageImage.toXML(bundledDeliveryPackageImageElement);
			}
		}
	}
}
