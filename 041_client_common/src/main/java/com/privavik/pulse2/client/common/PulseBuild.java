package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The build version of the running product, read from its bundles.
 */
public class PulseBuild {

	/**
	 * Returns the version of the first of the given bundles that is installed, or null when none
	 * is.
	 */
	public static Version getVersion(String... bundleIds) {
		for (String bundleId : bundleIds) {
			Bundle bundle = Platform.getBundle(bundleId);
			if (bundle != null)
				return bundle.getVersion();
		}
		return null;
	}
}
