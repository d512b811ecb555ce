/*
 * Models one component of a bundled package: its own id, the installable unit id and version
 * behind it, and the ids of the components it requires. toXML fills a caller-supplied element with
 * attributes plus one required-component child per requirement, and fromXML reads that layout
 * back. Instances order by id alone, so they can be kept in sorted collections.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageComponent implements Comparable<BundledDeliveryPackageComponent> {

	private String id;
	private Version iuVersion;
	private String iuID;
	/**
	 * Null when there are no requirements, because fromXML never stores an empty set; toXML treats
	 * null and empty the same way.
	 */
	private SortedSet<String> requiredComponents;
	
	public String getIuID() {
		return iuID;
	}

	public void setIuID(String iuID) {
		this.iuID = iuID;
	}

	public Version getIuVersion() {
		return iuVersion;
	}

	public void setIuVersion(Version iuVersion) {
		this.iuVersion = iuVersion;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public void setRequiredComponents(SortedSet<String> requiredComponents) {
		this.requiredComponents = requiredComponents;
	}

	public SortedSet<String> getRequiredComponents() {
		return requiredComponents;
	}

	public void toXML(Element bundledPackageComponentElement) {
		bundledPackageComponentElement.setAttribute("id", this.id);
		bundledPackageComponentElement.setAttribute("iu-id", this.iuID);
		// iuVersion must be set before toXML runs, because its toString supplies this attribute
		// value.
		bundledPackageComponentElement.setAttribute("iu-version", this.iuVersion.toString());
		
		if(this.requiredComponents != null && !this.requiredComponents.isEmpty()) {
			for(String requiredComponent: this.requiredComponents) {
				// Children are created through the owning document and appended in the set's
				// order, so output order does not depend on insertion order.
				Element requiredComponentElement = bundledPackageComponentElement.getOwnerDocument().createElement("required-component");
				bundledPackageComponentElement.appendChild(requiredComponentElement);
				requiredComponentElement.setAttribute("id", requiredComponent);
			}
		}
	}

	public static BundledDeliveryPackageComponent fromXML(Element bundledPackageComponentElement) {
		BundledDeliveryPackageComponent bundledPackageComponent = new BundledDeliveryPackageComponent();
		
		bundledPackageComponent.setId(bundledPackageComponentElement.getAttribute("id"));
		bundledPackageComponent.setIuID(bundledPackageComponentElement.getAttribute("iu-id"));
		// The version text is parsed by the OSGi Version constructor, so text it cannot parse
		// makes fromXML fail here.
		bundledPackageComponent.setIuVersion(new Version(bundledPackageComponentElement.getAttribute("iu-version")));

		NodeList requiredComponentElementList = bundledPackageComponentElement.getChildNodes();
		// A TreeSet drops duplicate ids and sorts the rest, so children with ids b, a, b read back
		// as [a, b].
		SortedSet<String> requiredComponents = new TreeSet<String>();
		if(requiredComponentElementList != null) {
			for(int i = 0; i < requiredComponentElementList.getLength(); i++) {
				Node node = requiredComponentElementList.item(i);
				if ((node instanceof Element)) {
					Element requiredComponentElement = (Element) node;
					// Only direct element children named required-component count; text nodes and
					// other elements are skipped.
					if("required-component".equals(requiredComponentElement.getNodeName())) {
						String requiredComponentID = requiredComponentElement.getAttribute("id");
						requiredComponents.add(requiredComponentID);
					}
				}
			}
			
			if(!requiredComponents.isEmpty()) {
				bundledPackageComponent.setRequiredComponents(requiredComponents);
			}
		}
		
		return bundledPackageComponent;
	}

	@Override
	public int compareTo(BundledDeliveryPackageComponent bundledPackageComponent) {
		// Compares ids only, so id must be non-null on both sides, and two components with the
		// same id but different units compare as equal.
		return this.id.compareTo(bundledPackageComponent.id);
	}
	
	@Override
	public String toString() {
		return "Component "+id;
	}
}
