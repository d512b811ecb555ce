/*
 * OSGi activator that keeps the bundle's context and running instance in static fields from start
 * to stop, and maps a bundle-relative resource path to a local File.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.internal;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.server.delivery.jetbrains.ws"; //$NON-NLS-1$

	private static Activator plugin;

	private static BundleContext context;

	public void start(BundleContext context) throws Exception {
		Activator.context = context;
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		Activator.context = null;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public BundleContext getContext() {
		return context;
	}

	/**
	 * Returns null if no bundle with PLUGIN_ID is installed; FileLocator.toFileURL turns the
	 * bundle entry into a file: URL, extracting it to a local cache when the bundle is packed.
	 */
	public static File getResource(String path) throws URISyntaxException,
			IOException {
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		if (bundle == null) {
			return null;
		}
		URL resource = bundle.getEntry(path);
		URL fileURL = FileLocator.toFileURL(resource);
		return new File(URIUtil.toURI(fileURL));
	}
}
