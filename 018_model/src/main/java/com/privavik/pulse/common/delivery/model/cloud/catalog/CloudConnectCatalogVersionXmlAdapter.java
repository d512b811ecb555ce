/*
 * Converts the version attribute between comma-separated text and a sorted set of OSGi versions,
 * passing null through unchanged.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.osgi.framework.Version;

public class CloudConnectCatalogVersionXmlAdapter extends
		XmlAdapter<String, Set<Version>> {

	private static final String DELIM = ",";

	@Override
	public Set<Version> unmarshal(String v) throws Exception {
		if (v == null)
			return null;

		StringTokenizer tokenizer = new StringTokenizer(v, DELIM);

		// The TreeSet sorts by version and drops duplicates such as 1.0 and 1.0.0.
		Set<Version> result = new TreeSet<Version>();
		while (tokenizer.hasMoreTokens()) {
			String version = tokenizer.nextToken();

			if (version != null) {
				// A token that fails to parse is logged at WARNING and skipped, so one bad entry
				// does not drop the rest: 1.0, 2.x yields only 1.0.0.
				try {
					result.add(Version.parseVersion(version.trim()));
				} catch (Exception e) {
					DeliveryLog.io().log(
							Level.WARNING,
							"Can not parse version " + version
									+ " for cloud connect catalog");
				}
			}
		}

		return result;
	}

	@Override
	public String marshal(Set<Version> v) throws Exception {
		if (v == null)
			return null;

		StringBuilder builder = new StringBuilder();
		for (Iterator<Version> it = v.iterator(); it.hasNext();) {
			Version version = it.next();
			// Version.toString writes all three numeric parts, so text read as 1.0 is written back
			// as 1.0.0.
			builder.append(version.toString());

			if (it.hasNext())
				builder.append(DELIM);
		}

		return builder.toString();
	}

}
