/*
 * Rebuilds the marketplace search index and reschedules itself for the next day. Each run may
 * reset the index, loads all catalog nodes, copies install counts from global metrics onto them,
 * indexes them and commits the index writer. Reset, metrics and indexing failures are only logged;
 * any other error reschedules the job an hour later.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.server.delivery.ws.marketplace.search.MarketplaceIndexer;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

import org.apache.lucene.index.CorruptIndexException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class MarketplaceSearchIndexerJob extends Job {

	/**
	 * Whether the next run clears the index first; every run that reaches rescheduling sets it to
	 * true, so only the first run can skip the reset.
	 */
	private boolean reset;

	/**
	 * Node id prefixes that choose the metrics bucket, pack or library, that supplies a node's
	 * install counts.
	 */
	private static final String PREFIX_LIBRARY = "library.";
	private static final String PREFIX_PACK = "pack.";

	private static final boolean DEBUG = false;

	public MarketplaceSearchIndexerJob(boolean reset) {
		super("Marketplace Search Indexer");
		this.reset = reset;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		DeliveryLog.io().info("Starting to index catalog");
		try {

			if (this.reset) {
				try {
					MarketplaceIndexer.getInstance().reset();
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							"Can not reset index", e);
				}
			}
			try {
				indexNodes();
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Can not index marketplace", e);
			}
			DeliveryLog.io().info("End of catalog index initalization");
			this.reset = true;
			// The next run is tomorrow at 00:05:05; a run ending at 14:00 today waits 10 hours, 5
			// minutes and 5 seconds.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 5);
			cal.set(Calendar.SECOND, 5);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			schedule(cal.getTimeInMillis() - System.currentTimeMillis());
		} catch (Throwable e) {
			java.util.logging.Logger
					.getLogger(getClass().getName())
					.log(Level.WARNING,
							"Unknown error occurred during metrics correlation, rescheduling job to run in an hour",
							e);
			schedule(3600000);
		}
		// OK is returned even after failures, because they are handled by logging and
		// rescheduling.
		return Status.OK_STATUS;
	}

	private void indexNodes() throws CorruptIndexException, IOException {
		MarketplaceIndexer instance = MarketplaceIndexer.getInstance();
		configureHtmlParserLogger();

		Set<SecureCatalogNode> nodes = NodeService.getAllNodes();

		// The transaction is unlocked whether or not the metrics load; without metrics the install
		// counts simply stay unset.
		ModelTransaction mt = new ModelTransaction();
		try {
			GlobalMetrics metrics = mt.getImmutable(GlobalMetrics.class, null);
			processMetrics(nodes, metrics);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.INFO,
					"Can not get metrics to index software", e);
		} finally {
			mt.unlock();
		}
		// The writer is committed even if indexing throws.
		try {
			instance.indexNodes(nodes);
		} finally {
			instance.getWriter().commit();
		}
	}

	private void processMetrics(Set<SecureCatalogNode> nodes,
			GlobalMetrics metrics) {
		if (metrics == null) {
			return;
		}
		SortedSet<GlobalMetricsEntityBucket> metricEntityTypes = metrics
				.getMetricEntityTypes();
		GlobalMetricsEntityBucket bucketPack = null;
		GlobalMetricsEntityBucket bucketLibrary = null;

		if (metricEntityTypes == null) {
			return;
		}

		// Picks out the library and pack buckets and stops once both are found; a missing bucket
		// leaves nodes of that kind without counts.
		for (GlobalMetricsEntityBucket bucket : metricEntityTypes) {
			if (GlobalMetricsEntityType.LIBRARY_SOFTWARE_MARKETPLACE == bucket
					.getType()) {
				bucketLibrary = bucket;
			}

			if (GlobalMetricsEntityType.PACK_SOFTWARE_MARKETPLACE == bucket
					.getType()) {
				bucketPack = bucket;
			}

			if (bucketPack != null && bucketLibrary != null) {
				// We found everything we need
				// no need to keep on.
				break;
			}
		}

		for (SecureCatalogNode node : nodes) {
			if (node.getId().startsWith(PREFIX_PACK) && bucketPack != null) {
				processBucketForNode(bucketPack, node, false);
			} else if (node.getId().startsWith(PREFIX_LIBRARY)
					&& bucketLibrary != null) {
				processBucketForNode(bucketLibrary, node, true);
			}
		}
	}

	/**
	 * Copies the all-time and recent install counts of the first metric entity matching this node,
	 * then removes that entity from the bucket so later nodes do not scan it again.
	 */
	private void processBucketForNode(GlobalMetricsEntityBucket bucket,
			SecureCatalogNode node, boolean isLibrary) {
		for (Iterator<GlobalMetricsEntity> iterator = bucket
				.getMetricEntities().iterator(); iterator.hasNext();) {
			GlobalMetricsEntity entity = iterator.next();
			// For entity id "a::foo::b", start is 3 and end is 6, giving "foo"; an id without two
			// separate "::" markers fails the range check and never matches.
			int start = entity.getId().indexOf("::") + 2;
			int end = entity.getId().lastIndexOf("::");
			int startNodeID = node.getId().indexOf(".") + 1;
			// The metric ID sits between the first and last "::" of the entity ID
			String id = null;
			if (startNodeID != -1) {
				// Drops the first two dotted segments, so "pack.x.foo" becomes "x.foo" and then
				// "foo"; with no second dot the remainder is kept whole.
				id = node.getId().substring(startNodeID);
				id = id.substring(id.indexOf(".") + 1);
				// Library ids are passed through MetricIDService with a maximum length of 32
				// before the comparison.
				if (isLibrary) {
					int maxLength = 32;
					id = MetricIDService.installableUnitIDToMetricID(id,
							maxLength);
				}

			}
			if (start <= end && end != -1 && id != null) {
				if (entity.getId().substring(start, end).equals(id)) {
					node.setSdcAllTimeInstalls(entity
							.getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));
					node.setSdcRecentInstalls(entity
							.getValueOf(GlobalMetricsEntityValueType.INSTALL));
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * Only the debug property set to "true" enables full Jericho parser logging; any other value
	 * turns off both its logger and its logger provider.
	 */
	private void configureHtmlParserLogger() {
		if ("true".equals(System
				.getProperty("com.privavik.pulse.delivery.marketplace.debug"))) {
			Logger.getLogger("net.htmlparser.jericho").setLevel(Level.FINEST);
		} else {
			Logger.getLogger("net.htmlparser.jericho").setLevel(Level.OFF);
			Config.LoggerProvider = LoggerProvider.DISABLED;
		}
	}

}
