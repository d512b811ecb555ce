/*
 * Stores the RCP ids found on one update site as an XML document rooted at rcp-cache. Each of the
 * three sets is null when its section is absent; DiscoverRcpIDsResponse.includeFrom skips those.
 * compareTo gives caches a total, element-by-element order so that they can themselves be sorted
 * or compared.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The RCP ids found on one update site, kept beside it as rcpids.xml.
 */
@XmlRootElement(name = "rcp-cache")
public class RcpCache implements Comparable<RcpCache> {

	/**
	 * Unlike the response's sets, these have no initial value and stay null unless set or read
	 * from XML.
	 */
	private SortedSet<DiscoveredApplication> discoveredApplications;
	private SortedSet<DiscoveredProduct> discoveredProducts;
	private SortedSet<DiscoveredSplashBundle> discoveredSplashBundle;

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
	public SortedSet<DiscoveredSplashBundle> getDiscoveredSplashBundle() {
		return discoveredSplashBundle;
	}

	public void setDiscoveredSplashBundle(SortedSet<DiscoveredSplashBundle> discoveredSplashBundle) {
		this.discoveredSplashBundle = discoveredSplashBundle;
	}

	/**
	 * Orders by applications, then products, then splash bundles, element by element; a missing
	 * set counts as empty.
	 */
	public int compareTo(RcpCache o) {
		// Applications decide first; products are compared only when the application sets are
		// equal, and splash bundles only when both earlier pairs are equal.
		int r = compare(discoveredApplications, o.discoveredApplications);
		if (r != 0)
			return r;
		r = compare(discoveredProducts, o.discoveredProducts);
		if (r != 0)
			return r;
		return compare(discoveredSplashBundle, o.discoveredSplashBundle);
	}

	/**
	 * Walks both sets in their sorted order, pairwise, and returns at the first element that
	 * differs. When one set runs out first, the longer one is greater: {a, b} against {a} matches
	 * a, then finds b left only in the first set and returns 1. A null set is read as empty, so
	 * null against an empty set gives 0 and null against {a} gives -1.
	 */
	private static <T extends Comparable<T>> int compare(SortedSet<T> one, SortedSet<T> other) {
		Iterator<T> i = one == null ? Collections.<T> emptyIterator() : one.iterator();
		Iterator<T> j = other == null ? Collections.<T> emptyIterator() : other.iterator();
		while (i.hasNext() && j.hasNext()) {
			int r = i.next().compareTo(j.next());
			if (r != 0)
				return r;
		}
		return i.hasNext() ? 1 : j.hasNext() ? -1 : 0;
	}
}
