/*
 * Carries the RCP ids of several update sites back to a caller as one XML document rooted at
 * discover-rcp-ids-response, or only a discovering flag while some sites are still being scanned.
 * Callers fold in one RcpCache per site through includeFrom; each TreeSet orders entries by the
 * element's own compareTo, so an id found on two sites is kept once and the output order does not
 * depend on which site was read first. The three sets start empty so that includeFrom can add to
 * them directly.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The RCP ids of all requested sites, or, while some sites are still being scanned, discovering
 * set and no ids.
 */
@XmlRootElement(name = "discover-rcp-ids-response")
public class DiscoverRcpIDsResponse extends AbstractDeliveryWebServiceResponse {

	private boolean discovering;
	/**
	 * A TreeSet counts an entry as a duplicate when compareTo returns 0, so an application with
	 * the same id and bundle on two sites appears once.
	 */
	private SortedSet<DiscoveredApplication> discoveredApplications = new TreeSet<DiscoveredApplication>();
	private SortedSet<DiscoveredProduct> discoveredProducts = new TreeSet<DiscoveredProduct>();
	private SortedSet<DiscoveredSplashBundle> discoveredSplashBundles = new TreeSet<DiscoveredSplashBundle>();

	/**
	 * Written as an attribute of the root element; a new response starts at false.
	 */
	@XmlAttribute(name = "discovering")
	public boolean isDiscovering() {
		return discovering;
	}

	public void setDiscovering(boolean discovering) {
		this.discovering = discovering;
	}

	/**
	 * JAXB nests the entries, giving applications holding one application element each.
	 */
	@XmlElementWrapper(name = "applications")
	@XmlElement(name = "application")
	public SortedSet<DiscoveredApplication> getDiscoveredApplications() {
		return discoveredApplications;
	}

	public void setDiscoveredApplications(SortedSet<DiscoveredApplication> discoveredApplications) {
		this.discoveredApplications = discoveredApplications;
	}

	@XmlElementWrapper(name = "products")
	@XmlElement(name = "product")
	public SortedSet<DiscoveredProduct> getDiscoveredProducts() {
		return discoveredProducts;
	}

	public void setDiscoveredProducts(SortedSet<DiscoveredProduct> discoveredProducts) {
		this.discoveredProducts = discoveredProducts;
	}

	@XmlElementWrapper(name = "splash-bundles")
	@XmlElement(name = "splash-bundle")
	public SortedSet<DiscoveredSplashBundle> getDiscoveredSplashBundles() {
		return discoveredSplashBundles;
	}

	public void setDiscoveredSplashBundles(SortedSet<DiscoveredSplashBundle> discoveredSplashBundles) {
		this.discoveredSplashBundles = discoveredSplashBundles;
	}

	/**
	 * Adds the ids found on one site to those of the response.
	 */
	public void includeFrom(RcpCache cache) {
		// A cache read from a site may lack a whole section, leaving that set null; the check
		// skips it instead of letting addAll throw.
		if (cache.getDiscoveredApplications() != null)
			discoveredApplications.addAll(cache.getDiscoveredApplications());
		if (cache.getDiscoveredProducts() != null)
			discoveredProducts.addAll(cache.getDiscoveredProducts());
		// The cache getter has a singular name but also returns a set, merged into the plural
		// field here.
		if (cache.getDiscoveredSplashBundle() != null)
			discoveredSplashBundles.addAll(cache.getDiscoveredSplashBundle());
	}
}
