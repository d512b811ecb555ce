/*
 * Stores a title, a description and three per-platform icon values for a bundled package's
 * add/remove entry, and copies them to and from attributes of a DOM element. toXML fills an
 * element the caller has already created, and fromXML builds a new instance from such an element,
 * so the attribute names in both methods must change together.
 */
package com.privavik.pulse.installer.model.delivery;

import org.w3c.dom.Element;

public class BundledDeliveryPackageAddRemove {

	private String addRemoveTitle; 
	private String addRemoveDescription;
	private String addRemoveIcoWindows;
	private String addRemoveXpmLinux;
	private String addRemoveIcnsMac;
	
	public String getAddRemoveTitle() {
		return addRemoveTitle;
	}
	
	public void setAddRemoveTitle(String title) {
		this.addRemoveTitle = title;
	}

	/**
	 * User readable short description.
	 */
	public String getAddRemoveDescription() {
		return addRemoveDescription;
	}

	public void setAddRemoveDescription(String addRemoveDescription) {
		this.addRemoveDescription = addRemoveDescription;
	}

	public String getAddRemoveIcoWindows() {
		return addRemoveIcoWindows;
	}

	public void setAddRemoveIcoWindows(String addRemoveIcoWindows) {
		this.addRemoveIcoWindows = addRemoveIcoWindows;
	}

	public void toXML(Element bundledPackageAddRemoveElement) {
		
		// Title and description are both required: if either is null, nothing is written, not even
		// the icons, and the element is left without attributes.
		if(this.addRemoveTitle == null
			|| this.addRemoveDescription == null) {
			return ;
		}
		
		bundledPackageAddRemoveElement.setAttribute("title", this.addRemoveTitle);
		bundledPackageAddRemoveElement.setAttribute("description", this.addRemoveDescription);
		
		if (this.addRemoveIcoWindows != null)
			bundledPackageAddRemoveElement.setAttribute("addRemoveIcoWin", this.addRemoveIcoWindows);
		
		// The Linux and Mac values go under addRemoveIcoLinux and addRemoveIcoMac, which differ
		// from the field names; fromXML reads the same two names.
		if (this.addRemoveXpmLinux != null)
			bundledPackageAddRemoveElement.setAttribute("addRemoveIcoLinux", this.addRemoveXpmLinux);

		if (this.addRemoveIcnsMac != null)
			bundledPackageAddRemoveElement.setAttribute("addRemoveIcoMac", this.addRemoveIcnsMac);
	}

	public static BundledDeliveryPackageAddRemove fromXML(Element bundledPackageAddRemoveElement) {
		
		BundledDeliveryPackageAddRemove bundledAddRemove = new BundledDeliveryPackageAddRemove();
		// getAttribute returns an empty string for an absent attribute, so every field of a parsed
		// instance is non-null, and a later toXML writes all five attributes, including empty
		// ones.
		bundledAddRemove.addRemoveTitle = bundledPackageAddRemoveElement.getAttribute("title");
		
		bundledAddRemove.addRemoveIcoWindows = bundledPackageAddRemoveElement.getAttribute("addRemoveIcoWin");
		bundledAddRemove.addRemoveIcnsMac = bundledPackageAddRemoveElement.getAttribute("addRemoveIcoMac");
		bundledAddRemove.addRemoveXpmLinux = bundledPackageAddRemoveElement.getAttribute("addRemoveIcoLinux");
		
		bundledAddRemove.addRemoveDescription = bundledPackageAddRemoveElement.getAttribute("description");
		
		return bundledAddRemove;
	}
	
	public String getAddRemoveXpmLinux() {
		return addRemoveXpmLinux;
	}

	public void setAddRemoveXpmLinux(String addRemoveXpmLinux) {
		this.addRemoveXpmLinux = addRemoveXpmLinux;
	}

	public String getAddRemoveIcnsMac() {
		return addRemoveIcnsMac;
	}

	public void setAddRemoveIcnsMac(String addRemoveIcnsMac) {
		this.addRemoveIcnsMac = addRemoveIcnsMac;
	}
}
