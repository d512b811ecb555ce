package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.server.delivery.extension.IDeliveryServerExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The server extensions (e.g. an external user directory) that bundles contribute to the extension
 * point com.privavik.pulse.server.delivery.serverExtension: element serverExtension, attribute
 * class. They are made once, on first use.
 */
public class DeliveryServerExtensionRegistry {

	public static final String EXTENSION_POINT_ID = "com.privavik.pulse.server.delivery.serverExtension"; //$NON-NLS-1$

	private static final DeliveryServerExtensionRegistry instance = new DeliveryServerExtensionRegistry();

	private List<IDeliveryServerExtension> extensions;

	public static DeliveryServerExtensionRegistry getInstance() {
		return instance;
	}

	private synchronized List<IDeliveryServerExtension> getExtensions() {
		if (extensions == null) {
			extensions = new ArrayList<IDeliveryServerExtension>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
					try {
						extensions.add((IDeliveryServerExtension) element.createExecutableExtension("class")); //$NON-NLS-1$
					} catch (Exception e) {
						Logger.getLogger(DeliveryServerExtensionRegistry.class.getName()).log(Level.SEVERE,
								"Unable to create server extension " + element.getAttribute("class"), e); //$NON-NLS-1$
					}
				}
			}
		}
		return extensions;
	}

	/**
	 * The first registered extension of the given type, or null when there is none.
	 */
	public IDeliveryServerExtension getExtension(Class<? extends IDeliveryServerExtension> type) {
		for (IDeliveryServerExtension extension : getExtensions()) {
			if (type.isInstance(extension)) {
				return extension;
			}
		}
		return null;
	}

	/**
	 * The class names of the registered extensions.
	 */
	public SortedSet<String> getRegisteredExtensions() {
		SortedSet<String> names = new TreeSet<String>();
		for (IDeliveryServerExtension extension : getExtensions()) {
			names.add(extension.getClass().getName());
		}
		return names;
	}
}
