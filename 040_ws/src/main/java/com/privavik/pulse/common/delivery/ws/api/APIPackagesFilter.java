/*
 * A filter value with no root element of its own, so it is marshalled only as part of an enclosing
 * object. Each criterion is a sorted set of strings written as repeated XML elements, and the
 * package state is a single attribute.
 */
package com.privavik.pulse.common.delivery.ws.api;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Selects delivery packages: by delivery group, library, package (id or title), primary pack, and
 * state. A null set puts no limit.
 */
public class APIPackagesFilter {

	/**
	 * Each string in a set becomes one repeated element. For example, two groups give two
	 * delivery-group elements, and a null set writes none.
	 */
	private SortedSet<String> deliveryGroups;
	private SortedSet<String> libraries;
	private SortedSet<String> packages;
	private SortedSet<String> packs;
	private PackageState state;

	@XmlElement(name = "delivery-group")
	public SortedSet<String> getDeliveryGroups() {
		return deliveryGroups;
	}

	public void setDeliveryGroups(SortedSet<String> deliveryGroups) {
		this.deliveryGroups = deliveryGroups;
	}

	@XmlElement(name = "library")
	public SortedSet<String> getLibraries() {
		return libraries;
	}

	public void setLibraries(SortedSet<String> libraries) {
		this.libraries = libraries;
	}

	@XmlElement(name = "package")
	public SortedSet<String> getPackages() {
		return packages;
	}

	public void setPackages(SortedSet<String> packages) {
		this.packages = packages;
	}

	@XmlElement(name = "pack")
	public SortedSet<String> getPacks() {
		return packs;
	}

	public void setPacks(SortedSet<String> packs) {
		this.packs = packs;
	}

	@XmlAttribute(name = "state")
	public PackageState getState() {
		return state;
	}

	public void setState(PackageState state) {
		this.state = state;
	}

	/**
	 * JAXB writes each constant by its name, as in state="LIVE". A null state leaves the attribute
	 * out.
	 */
	public enum PackageState {
		ANY, BUILDABLE, LIVE, PROMOTABLE
	}
}
