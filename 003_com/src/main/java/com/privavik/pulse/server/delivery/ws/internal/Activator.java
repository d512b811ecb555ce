package com.privavik.pulse.server.delivery.ws.internal;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryMigration;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;
import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.server.delivery.api.DeliveryServerServices;
import com.privavik.pulse.server.delivery.api.event.ServerStartedEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.CleanUploadWorkJob;
import com.privavik.pulse.server.delivery.ws.alert.AlertDatabaseWriter;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.MarketplaceSearchIndexerJob;
import com.privavik.pulse.server.delivery.ws.eventbus.DefaultServerServices;
import com.privavik.pulse.server.delivery.ws.eventbus.RuntimeEventBus;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.metavc.MetaVCURLStreamHandlerService;
import com.privavik.pulse.server.delivery.ws.metrics.MetricsDataCompactor;
import com.privavik.pulse.server.delivery.ws.migration.DeliveryPackageMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.DeliveryUserMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.EclipseLicenseMetricsMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.IMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.MetricsSystemIDMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.MigrationContext;
import com.privavik.pulse.server.delivery.ws.migration.MyEclipseLicenseMetricsMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.SecurityPolicyMigrationTool;
import com.privavik.pulse.server.delivery.ws.migration.ThirdPartyLibraryMigrationTool;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteOptimizer;
import com.privavik.pulse.server.delivery.ws.pack.PackPluginContributionsService;
import com.privavik.pulse.server.delivery.ws.packages.PackageUpdatesCache;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.service.http.HttpService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the delivery server: the metavc: URL handler and the server services of the API are
 * registered, the data directory is migrated to this server's version, the pack plug-in
 * contributions and the background services start, the servlets of {@link DeliveryServlets} are
 * registered with each HTTP service that comes up, and the event bus tells its listeners that the
 * server started. The shutdown participants are told when the bundle stops.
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

	/**
	 * The migrations run at each start, in this order; each returns early when the data
	 * directory's last-run version shows it does not apply. A migration joins with one line here.
	 */
	static List<IMigrationTool> migrationTools() {
		List<IMigrationTool> tools = new ArrayList<IMigrationTool>();
		tools.add(new DeliveryUserMigrationTool());
		tools.add(new ThirdPartyLibraryMigrationTool());
		// the packages take the marketplace each legacy security policy's catalog became
		SecurityPolicyMigrationTool securityPolicies = new SecurityPolicyMigrationTool();
		tools.add(securityPolicies);
		tools.add(new DeliveryPackageMigrationTool(securityPolicies.getSecurityPolicyToMarketplaceIDMap()));
		// the metrics database: licence groups of the tracked packs, machine ids, the unified MyEclipse group
		tools.add(new EclipseLicenseMetricsMigrationTool());
		tools.add(new MetricsSystemIDMigrationTool());
		tools.add(new MyEclipseLicenseMetricsMigrationTool());
		return tools;
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		Activator.bundle = bundleContext.getBundle();
		// metavc:/<id>/<path> URLs name files of the model's versioned areas
		Hashtable<String, Object> metavc = new Hashtable<String, Object>();
		metavc.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "metavc" });
		bundleContext.registerService(URLStreamHandlerService.class, new MetaVCURLStreamHandlerService(), metavc);
		// queued database writes (metric ticks), alerts kept in the database, the hourly metrics compaction
		LazyDatabaseWriteService.getInstance();
		EventsService.getInstance().addListener(new AlertDatabaseWriter());
		MetricsDataCompactor.getDefault().schedule();
		// DeliveryServerServices.getInstance() of the API hands this out to the server's extensions
		bundleContext.registerService(DeliveryServerServices.class, new DefaultServerServices(), null);

		migrate();

		PackPluginContributionsService.cleanUpOldContributedBundles();
		PackPluginContributionsService.initializeInstance();
		startBackgroundServices();

		httpServices = new ServiceTracker<HttpService, HttpService>(bundleContext, HttpService.class,
				new DeliveryServlets(bundleContext));
		httpServices.open();

		RuntimeEventBus.getInstance().postServerStartup(new ServerStartedEvent());
	}

	/**
	 * Runs the migrations with the version they last ran at, kept in the data directory
	 * (system-config/migration.xml), and records this server's version there once all succeeded;
	 * a migration that failed runs again at the next start.
	 */
	private void migrate() {
		ModelTransaction transaction = ModelService.getInstance().beginTransaction();
		try {
			DeliveryMigration migration = transaction.getImmutable(DeliveryMigration.class, null);
			if (migration == null) {
				migration = new DeliveryMigration();
				migration.initializeNewMigration();
			}
			MigrationContext migrationContext = new MigrationContext(getServerVersion(), migration.getLastRunVersion());
			boolean migrated = true;
			for (IMigrationTool tool : migrationTools()) {
				try {
					tool.migrate(migrationContext);
				} catch (Exception e) {
					migrated = false;
					DeliveryLog.io().log(Level.SEVERE, "Migration " + tool.getClass().getSimpleName() + " failed", e);
				}
			}
			if (migrated && !getServerVersion().equals(migration.getLastRunVersion())) {
				migration.setLastRunVersion(getServerVersion());
				transaction.saveImmutable(migration);
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to migrate the data directory", e);
		} finally {
			transaction.unlock();
		}
	}

	/**
	 * The admin console's index of the data directory is scanned in full and published (later
	 * scans run through ScanAndPublishJob), the signing
	 * queue, the site optimizer (over the whole data directory), the package updates cache, the
	 * upload cleaning and the marketplace's search index start; their jobs are cancelled when the server stops.
	 */
	private void startBackgroundServices() {
		AdminConsoleDirectoryService.getInstance().scheduleFirstFullScan();
		SigningQueueService.getInstance();
		DeliverySiteOptimizer.getInstance().scheduleFullScan();
		PackageUpdatesCache.getInstance();
		CleanUploadWorkJob.getInstance().schedule();
		new MarketplaceSearchIndexerJob(false).schedule();
		ShutdownService.getInstance().addShutdownParticipant(new IShutdownParticipant() {
			public void stopped() {
				for (Job job : Job.getJobManager().find(null)) {
					if (FrameworkUtil.getBundle(job.getClass()) == bundle) {
						job.cancel();
					}
				}
			}

			public int getWeight() {
				// after the event bus has told its listeners that the server stops
				return 20;
			}
		});
	}

	public void stop(BundleContext bundleContext) throws Exception {
		httpServices.close();
		ShutdownService.getInstance().shutdown();
		Activator.context = null;
	}
}
