/*
 * Converts the flavors attribute between comma-separated text and a set of trimmed strings,
 * passing null through unchanged.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CloudConnectCatalogFlavorXmlAdapter extends
		XmlAdapter<String, Set<String>> {

	private static final String DELIM = ",";

	@Override
	public Set<String> unmarshal(String v) throws Exception {
		if (v == null)
			return null;

		// StringTokenizer drops empty fields, so a,,b yields two tokens. The TreeSet then sorts
		// and deduplicates, so " web , core" becomes {core, web}.
		StringTokenizer tokenizer = new StringTokenizer(v, DELIM);

		Set<String> result = new TreeSet<String>();
		while (tokenizer.hasMoreTokens()) {
			String flavor = tokenizer.nextToken();
			if (flavor != null)
				result.add(flavor.trim());
		}

		return result;
	}

	@Override
	public String marshal(Set<String> v) throws Exception {
		if (v == null)
			return null;

		StringBuilder builder = new StringBuilder();
		for (Iterator<String> it = v.iterator(); it.hasNext();) {
			String flavor = it.next();
			// Joins with a bare comma, so {core, web} is written back as core,web.
			builder.append(flavor.trim());

			if (it.hasNext())
				builder.append(DELIM);
		}

		return builder.toString();
	}

}
