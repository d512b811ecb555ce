package com.privavik.pulse.server.delivery.ws.internal;

import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.alert.AlertDatabaseWriter;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsDataCompactor;
import com.privavik.pulse.server.delivery.ws.metavc.MetaVCURLStreamHandlerService;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.http.HttpService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the delivery server's web side: the metavc: URL handler is registered, the servlets of
 * {@link DeliveryServlets} are registered with each HTTP service that comes up, and the shutdown
 * participants are told when the bundle stops.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.server.delivery.ws"; //$NON-NLS-1$

	private static BundleContext context;
	private static Bundle bundle;

	private ServiceTracker<HttpService, HttpService> httpServices;

	public static BundleContext getContext() {
		return context;
	}

	public static Bundle getBundle() {
		return bundle;
	}

	/**
	 * The server's version is the version of this bundle.
	 */
	public static Version getServerVersion() {
		return bundle.getVersion();
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		Activator.bundle = bundleContext.getBundle();
		// metavc:/<id>/<path> URLs name files of the model's versioned areas
		Hashtable<String, Object> metavc = new Hashtable<String, Object>();
		metavc.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "metavc" });
		bundleContext.registerService(URLStreamHandlerService.class, new MetaVCURLStreamHandlerService(), metavc);
		// queued database writes (metric ticks, alerts) and the hourly metrics compaction
		LazyDatabaseWriteService.getInstance();
		EventsService.getInstance().addListener(new AlertDatabaseWriter());
		MetricsDataCompactor.getDefault().schedule();
		httpServices = new ServiceTracker<HttpService, HttpService>(bundleContext, HttpService.class,
				new DeliveryServlets(bundleContext));
		httpServices.open();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		httpServices.close();
		ShutdownService.getInstance().shutdown();
		Activator.context = null;
	}
}
