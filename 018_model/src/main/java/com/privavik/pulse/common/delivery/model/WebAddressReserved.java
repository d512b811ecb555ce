/*
 * Fixed, non-instantiable lookup of lowercase words that may not be used as web addresses, filled
 * once in a static initializer.
 */
package com.privavik.pulse.common.delivery.model;

import java.util.HashSet;
import java.util.Set;

public class WebAddressReserved {

	private static final Set<String> webAddressReserved;

	private WebAddressReserved() {
	}

	static {
		// Every entry is lowercase, because isReserved lowercases its input before the lookup.
		webAddressReserved = new HashSet<String>();
		webAddressReserved.add("action");
		webAddressReserved.add("admin");
		webAddressReserved.add("delivery");
		webAddressReserved.add("docs");
		webAddressReserved.add("documentation");
		webAddressReserved.add("download");
		webAddressReserved.add("g");
		webAddressReserved.add("get");
		webAddressReserved.add("group");
		webAddressReserved.add("groups");
		webAddressReserved.add("help");
		webAddressReserved.add("home");
		webAddressReserved.add("library");
		webAddressReserved.add("marketplace");
		webAddressReserved.add("ondemand");
		webAddressReserved.add("p");
		webAddressReserved.add("package");
		webAddressReserved.add("packages");
		webAddressReserved.add("portal");
		webAddressReserved.add("pulse");
		webAddressReserved.add("retrieve");
		webAddressReserved.add("s");
		webAddressReserved.add("sdc");
		webAddressReserved.add("site");
		webAddressReserved.add("system");
	}

	/**
	 * Null is never reserved. Matching is whole-word and case-insensitive, so "Admin" is reserved
	 * but "admin2" is not. toLowerCase uses the default locale.
	 */
	public static boolean isReserved(String address) {
		if (address == null)
			return false;
		return webAddressReserved.contains(address.toLowerCase());
	}
}
