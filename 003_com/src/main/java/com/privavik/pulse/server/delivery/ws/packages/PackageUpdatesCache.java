/*
 * Singleton cache of responses to package update calls, keyed by package GUID, request path and
 * sorted parameters. Callers build a key with getKey and try respondFromCache, which throws
 * CacheResponseNotAvailable on a miss; after building a response themselves, they store it with
 * saveToCache. Every hit or save raises the entry's weight. A job runs every five minutes under
 * the cache lock: each hour it decays weights and drops light entries, and on every run it gives
 * each entry, heaviest first, a mode of in memory, on disk or not available. All access to the map
 * goes through the instance monitor.
 */
package com.privavik.pulse.server.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A weight-based cache for responses to the 'update' WS calls.
 * 
 * Each time a cache entry is accessed, its weight is increased. Once per hour
 * the weights of all cache entries are decreased, and if the weight falls
 * below a specific value the entry is removed from the cache.
 */
public class PackageUpdatesCache {

	/**
	 * Read once when the class loads; only the exact string "true" turns on debug logging.
	 */
	static final boolean DEBUG = "true".equals(System
			.getProperty("com.privavik.debug.package.updates.cache"));

	private static final PackageUpdatesCache instance = new PackageUpdatesCache();

	private static final int HOUR = 1000 * 60 * 60;
	private static final int FIVE_MINUTES = 1000 * 60 * 5;
	/**
	 * Byte limits are static, so setCacheThresholds changes them for the single instance. An entry
	 * under 4 MB may use the priority bucket while the in-memory total stays under 16 MB.
	 */
	private static int priorityBucketInMemoryEntrySize = 1024 * 1024 * 4; // 4
	// MB
	private static int priorityBucketMemoryUsedLimit = 1024 * 1024 * 16; // 16MB
	private static int normalBucketInMemoryEntrySize = 1024 * 128; // 128KB
	private static int totalMemoryUsedLimit = 1024 * 1024 * 32; // 32MB
	/**
	 * Number of non-empty entries, counted heaviest first, that keep storage on each rebalance;
	 * any further entries become NOT_AVAILABLE.
	 */
	private static int totalCached = 50; // 50 update entries

	/**
	 * A plain HashMap, so every read and write below happens while holding this object's monitor.
	 */
	private final Map<PackageUpdatesCacheKey, PackageUpdatesCacheEntry> cache;

	private long lastExpiration = System.currentTimeMillis();

	private File workDir;

	/**
	 * Applied once per hourly pass, so a weight goes 1.0, 0.95, 0.9025 and so on.
	 */
	private double hourlyWeightingMultiplier = 0.95; // 5%

	/**
	 * With the default multiplier, a weight of 1.0 that gets no hits falls below 0.4 after 18
	 * passes, since 0.95^17 is about 0.418 and 0.95^18 about 0.397.
	 */
	private double removeFromCacheWeightingThreshold = 0.4;

	public static PackageUpdatesCache getInstance() {
		return instance;
	}

	private PackageUpdatesCache() {
		cache = new HashMap<PackageUpdatesCacheKey, PackageUpdatesCacheEntry>();
		// Construction happens when the class initialises, so the first weighting run comes five
		// minutes after that.
		new CacheWeightingJob().schedule(FIVE_MINUTES);
	}

	public PackageUpdatesCacheKey getKey(String guid, String updateRequestPath,
			SortedMap<String, String> parameters) {
		return new PackageUpdatesCacheKey(guid, updateRequestPath, parameters);
	}

	public void respondFromCache(PackageUpdatesCacheKey key,
			String updateRequestPath, HttpServletResponse response)
			throws IOException, CacheResponseNotAvailable {
		PackageUpdatesCacheEntry entry;

		// Only the lookup and the weight increase hold the lock; the response is written outside
		// it, so other threads are not blocked during slow output.
		synchronized (this) {

			entry = cache.get(key);

			if (entry == null) {
				throw new CacheResponseNotAvailable();
			}

			entry.incrementUsage();
		}

		entry.writeResponse(updateRequestPath, response);
	}

	/**
	 * put replaces any entry with the same key, and the new entry takes over the old weight, so a
	 * re-saved response keeps its usage history before it gets one more increment.
	 */
	public synchronized void saveToCache(PackageUpdatesCacheEntry entry) {
		PackageUpdatesCacheEntry existingEntry = cache.put(entry.getKey(),
				entry);

		if (existingEntry != null) {
			entry.copyWeightFrom(existingEntry);
		} else if (DEBUG) {
			DeliveryLog.io().log(
					Level.INFO,
					"PackageUpdatesCache: Adding entry " + entry.getKey());

		}

		entry.incrementUsage();
	}

	/**
	 * Matching entries stay in the map and only have flushCache called on them; guid must not be
	 * null, since equals is called on it.
	 */
	public synchronized void flushCacheForPackage(String guid) {
		for (Iterator<PackageUpdatesCacheEntry> i = cache.values().iterator(); i
				.hasNext();) {
			PackageUpdatesCacheEntry entry = i.next();
			if (guid.equals(entry.getKey().getGUID())) {
				if (DEBUG) {
					DeliveryLog.io().log(
							Level.INFO,
							"PackageUpdatesCache: Flushing cache entry "
									+ entry.getKey());
				}
				entry.flushCache();
			}
		}
	}

	/**
	 * A value of zero or less, or a multiplier or threshold above 1.0, is ignored and the current
	 * setting stays.
	 */
	public synchronized void setCacheThresholds(
			int priorityBucketInMemoryEntrySize,
			int priorityBucketMemoryUsedLimit,
			int normalBucketInMemoryEntrySize, int totalMemoryUsedLimit,
			int totalCached, double hourlyWeightingMultiplier,
			double removeFromCacheWeightingThreshold) {
		if (priorityBucketInMemoryEntrySize > 0) {
			PackageUpdatesCache.priorityBucketInMemoryEntrySize = priorityBucketInMemoryEntrySize;
		}

		if (priorityBucketMemoryUsedLimit > 0) {
			PackageUpdatesCache.priorityBucketMemoryUsedLimit = priorityBucketMemoryUsedLimit;
		}

		if (normalBucketInMemoryEntrySize > 0) {
			PackageUpdatesCache.normalBucketInMemoryEntrySize = normalBucketInMemoryEntrySize;
		}

		if (totalMemoryUsedLimit > 0) {
			PackageUpdatesCache.totalMemoryUsedLimit = totalMemoryUsedLimit;
		}

		if (totalCached > 0) {
			PackageUpdatesCache.totalCached = totalCached;
		}

		if (hourlyWeightingMultiplier > 0
				&& hourlyWeightingMultiplier <= 1.0D) {
			this.hourlyWeightingMultiplier = hourlyWeightingMultiplier;
		}

		if (removeFromCacheWeightingThreshold > 0
				&& removeFromCacheWeightingThreshold <= 1.0D) {
			this.removeFromCacheWeightingThreshold = removeFromCacheWeightingThreshold;
		}
	}

	/**
	 * Created on first use as work/update under the data directory; the result of mkdirs is not
	 * checked.
	 */
	File getWorkDir() {
		if (this.workDir == null) {
			this.workDir = new File(ModelTransaction.getDataDirectory(),
					"work/update");
			this.workDir.mkdirs();
		}
		return this.workDir;
	}

	/**
	 * Writes entries heaviest first and totals their content length per mode; NOT_AVAILABLE
	 * entries count toward neither total.
	 */
	public synchronized void dumpCache(PrintWriter writer) {
		long totalInMemoryStored = 0;
		long totalOnDiskStored = 0;

		writer.println("Cache size: " + cache.size());
		writer.println("Start of list");

		List<PackageUpdatesCacheEntry> list = new ArrayList<PackageUpdatesCacheEntry>(
				cache.values());

		Collections.sort(list,
				Collections.reverseOrder(new EntryWeightComparator()));

		for (Iterator<PackageUpdatesCacheEntry> i = list.iterator(); i
				.hasNext();) {
			PackageUpdatesCacheEntry entry = i.next();

			entry.dump(writer);

			switch (entry.getCacheMode()) {
			case IN_MEMORY:
				totalInMemoryStored += entry.getContentLength();
				break;
			case ON_DISK:
				totalOnDiskStored += entry.getContentLength();
				break;
			}
		}

		writer.println("End of list");

		writer.println("Total in memory storage: " + totalInMemoryStored
				+ " bytes");
		writer.println("Total on disk storage: " + totalOnDiskStored
				+ " bytes");
	}

	protected long getLastExpiration() {
		return this.lastExpiration;
	}

	protected void setLastExpiration(long lastExpiration) {
		this.lastExpiration = lastExpiration;
	}

	// NOTE: This method should always to called within a synchronized block
	protected synchronized void rebalanceCacheStorage() {
		CacheMode cacheMode = CacheMode.IN_MEMORY;
		long totalInMemoryUsed = 0;
		int i = 0;

		List<PackageUpdatesCacheEntry> list = new ArrayList<PackageUpdatesCacheEntry>(
				cache.values());

		Collections.sort(list,
				Collections.reverseOrder(new EntryWeightComparator()));

		for (Iterator<PackageUpdatesCacheEntry> j = list.iterator(); j
				.hasNext();) {
			PackageUpdatesCacheEntry entry = j.next();
			long size = entry.getContentLength();

			// Entries with no content yet are skipped and do not count toward totalCached.
			if (size == 0) {
				// nothing has been cached yet; it will at some later date
				continue;
			} else {
				i++;
			}

			// don't keep too many items in the cache
			if (i > totalCached) {
				entry.switchCacheMode(CacheMode.NOT_AVAILABLE);
				continue;
			}

			if (cacheMode == CacheMode.ON_DISK) {
				entry.switchCacheMode(cacheMode);
				continue;
			}

			// the priority bucket
			final long used = totalInMemoryUsed + size;
			if (used < priorityBucketMemoryUsedLimit
					&& size < priorityBucketInMemoryEntrySize) {
				entry.switchCacheMode(CacheMode.IN_MEMORY);
				totalInMemoryUsed += size;

				// the normal bucket
			} else if (used < totalMemoryUsedLimit
					&& size < normalBucketInMemoryEntrySize) {
				entry.switchCacheMode(CacheMode.IN_MEMORY);
				totalInMemoryUsed += size;

				// the disk bucket
			} else {

				// Once the in-memory total is above totalMemoryUsedLimit, every later entry goes
				// straight to disk without the bucket checks.
				if (totalInMemoryUsed > totalMemoryUsedLimit) {
					cacheMode = CacheMode.ON_DISK;
				}
				entry.switchCacheMode(CacheMode.ON_DISK);
			}
		}
	}

	// NOTE: This method should always to called within a synchronized block
	protected synchronized void expireEntriesIfNecessary() {
		if (getLastExpiration() + HOUR > System.currentTimeMillis()) {
			return;
		}

		Set<PackageUpdatesCacheKey> updatesToRemove = new HashSet<PackageUpdatesCacheKey>();

		for (Iterator<Map.Entry<PackageUpdatesCacheKey, PackageUpdatesCacheEntry>> i = cache
				.entrySet().iterator(); i.hasNext();) {
			Map.Entry<PackageUpdatesCacheKey, PackageUpdatesCacheEntry> entry = i.next();
			PackageUpdatesCacheEntry cachedEntry = entry.getValue();

			cachedEntry.setWeight(cachedEntry.getWeight()
					* hourlyWeightingMultiplier);

			if (cachedEntry.getWeight() < removeFromCacheWeightingThreshold) {
				updatesToRemove.add(entry.getKey());
			}
		}

		// Keys are collected first and removed after the loop, so the entry-set iteration is not
		// disturbed.
		cache.keySet().removeAll(updatesToRemove);

		setLastExpiration(System.currentTimeMillis());
	}

	/**
	 * Orders by weight, then by content length, both ascending; callers reverse it to get the
	 * heaviest first, and the largest first among equal weights.
	 */
	private static class EntryWeightComparator implements
			Comparator<PackageUpdatesCacheEntry> {
		@Override
		public int compare(PackageUpdatesCacheEntry entry1,
				PackageUpdatesCacheEntry entry2) {
			final double weightDiff = entry1.getWeight() - entry2.getWeight();

			if (weightDiff < 0.0D) {
				return -1;
			} else if (weightDiff > 0.0D) {
				return 1;
			}

			final int sizeDiff = entry1.getContentLength()
					- entry2.getContentLength();

			if (sizeDiff < 0) {
				return -1;
			} else if (sizeDiff > 0) {
				return 1;
			}

			return 0;
		}
	}

	private class CacheWeightingJob extends Job {

		public CacheWeightingJob() {
			super("update-weighting");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Holding the cache monitor keeps expiry and rebalancing from interleaving with
			// lookups, saves and flushes.
			synchronized (PackageUpdatesCache.this) {
				expireEntriesIfNecessary();
				rebalanceCacheStorage();
			}

			// The job reschedules itself after each run, so the next run starts five minutes after
			// this one ends.
			schedule(FIVE_MINUTES);

			return Status.OK_STATUS;
		}
	}

	enum CacheMode {
		IN_MEMORY, // content stored internally in this class
		ON_DISK, // content stored on disk
		NOT_AVAILABLE // content not available in the cache
	}
}
