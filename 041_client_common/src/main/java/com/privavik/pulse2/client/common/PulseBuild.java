package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The build version of the running product, read from its bundles.
 */
public class PulseBuild {

	/**
	 * Returns the version of the first of the given bundles that is installed, or null when none
	 * is. An id that names no bundle is taken for the package of that name: the version is that of
	 * the bundle that exports it (one bundle here may hold what were several).
	 */
	public static Version getVersion(String... bundleIds) {
		for (String bundleId : bundleIds) {
			Bundle bundle = Platform.getBundle(bundleId);
			if (bundle == null)
				bundle = getExporter(bundleId);
			if (bundle != null)
				return bundle.getVersion();
		}
		return null;
	}

	private static Bundle getExporter(String packageName) {
		Bundle self = FrameworkUtil.getBundle(PulseBuild.class);
		BundleContext context = self == null ? null : self.getBundleContext();
		if (context == null)
			return null;
		for (Bundle bundle : context.getBundles()) {
			BundleWiring wiring = bundle.adapt(BundleWiring.class);
			if (wiring == null)
				continue;
			for (BundleCapability capability : wiring.getCapabilities(PackageNamespace.PACKAGE_NAMESPACE)) {
				if (packageName.equals(capability.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE)))
					return bundle;
			}
		}
		return null;
	}
}
