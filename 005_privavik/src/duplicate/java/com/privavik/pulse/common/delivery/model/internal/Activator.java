/*
 * Stores the OSGi bundle context and bundle in static fields when the framework starts this
 * bundle, so static getters can reach them later.
 */
package com.privavik.pulse.common.delivery.model.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static final String PLUGIN_ID = "com.privavik.pulse.common.delivery.model"; //$NON-NLS-1$

    private static BundleContext context;
    private static Bundle bundle;

    static BundleContext getContext() {
        return context;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        Activator.context = bundleContext;
        bundle = bundleContext.getBundle();
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Only the context is cleared; getBundle keeps returning the bundle after stop.
        Activator.context = null;
    }

    public static Bundle getBundle() {
        return bundle;
    }
}
