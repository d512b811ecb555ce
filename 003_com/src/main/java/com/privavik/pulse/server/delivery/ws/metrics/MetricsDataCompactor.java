/*
 * System job that folds metric ticks from the database into correlation counts, the global metrics
 * and a gzipped properties file of machine usage. run calls compact and then reschedules itself an
 * hour later, whether or not compaction failed. compact loads every metric entity once and
 * correlates the ticks after the stored correlatedOn mark. It then re-reads the last month of
 * ticks for the monthly values and the usage file, saves the global metrics and schedules a
 * publish of the metrics folder. compact and cleanRevokedMachinesByEntityID are synchronized on
 * the single instance, so within this class the usage file is never rewritten by two calls at
 * once.
 */
package com.privavik.pulse.server.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationCount;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Turns the metric ticks into what the server reports from them, at start and then every hour:
 * <ul>
 * <li>METRIC_CORR: the ticks of each type per day, week and month, per entity and (ENTITY_ID -1)
 * for the whole server; ticks after the global metrics' correlatedOn are added;</li>
 * <li>metrics/global-metrics.xml: the all-time counts of each entity, and for the entities with
 * ticks in the last month their installs, uninstalls and upgrades of that month and the number of
 * machines that used them (USAGE);</li>
 * <li>metrics/machines.usage.gz: per type, entity and resolution, the machines seen in the latest
 * period as "machineId|when" entries (the file MetricsTrackerService reads), without the machines
 * revoked from a licence group.</li>
 * </ul>
 */
public class MetricsDataCompactor extends Job {

	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the delay that run passes to schedule
	 * after each pass.
	 */
	private static final long INTERVAL = 60 * 60 * 1000L;

	/**
	 * The value types that updateMonthlyValues rewrites for each entity with ticks in the last
	 * month; any of these missing from that month's ticks is removed from the entity.
	 */
	private static final GlobalMetricsEntityValueType[] MONTHLY_VALUES = { GlobalMetricsEntityValueType.INSTALL,
			GlobalMetricsEntityValueType.UNINSTALL, GlobalMetricsEntityValueType.UPGRADE, GlobalMetricsEntityValueType.USAGE };

	/**
	 * The constructor is private, so getDefault is the only way to reach the job, and the
	 * synchronized methods lock on this object.
	 */
	private static final MetricsDataCompactor instance = new MetricsDataCompactor();

	private MetricsDataCompactor() {
		super("Metrics data compaction"); //$NON-NLS-1$
		// A system job, so it is kept out of the user-facing job progress.
		setSystem(true);
	}

	public static MetricsDataCompactor getDefault() {
		return instance;
	}

	/**
	 * One tick as it counts for one entity (-1 when it is linked to none).
	 */
	private static class TickRow {
		/**
		 * id repeats across rows when one tick is linked to several entities; entity is -1 when
		 * the tick has no TICK_ENT row.
		 */
		long id;
		int machine;
		long when;
		PersistentMetricType type;
		int count;
		int entity;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Only Exceptions are caught and logged, so the job still reports OK and reschedules; an
		// Error propagates before the schedule call.
		try {
			compact();
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to compact the metrics data", e); //$NON-NLS-1$
		}
		schedule(INTERVAL);
		return Status.OK_STATUS;
	}

	/**
	 * Adds the ticks since the last run to the correlation counts and rewrites the global metrics
	 * and the machines' usage.
	 */
	public synchronized void compact() throws Exception {
		// One timestamp serves the whole pass: it bounds both tick reads and becomes both
		// correlatedOn and consolidatedOn, so the next pass starts exactly after it.
		long now = System.currentTimeMillis();
		ModelTransaction tx = ModelService.getInstance().beginTransaction();
		try {
			// A null answer means no global metrics were ever saved, so a fresh set is initialized
			// and its correlatedOn becomes the first read's lower bound.
			GlobalMetrics metrics = tx.getImmutable(GlobalMetrics.class, null);
			if (metrics == null) {
				metrics = new GlobalMetrics();
				metrics.initializeNewMetrics();
			}
			EntityManager em = EntityManagerServices.getInstance().createEntityManager();
			try {
				Map<Integer, PersistentMetricEntity> entities = new HashMap<Integer, PersistentMetricEntity>();
				// Entities are keyed by id so each tick's METRIC_ENT_ID resolves without a query
				// per tick; an id absent from this map gives null, which globalEntity skips.
				for (Object o : em.createNativeQuery("SELECT * FROM METRIC_ENT", PersistentMetricEntity.class).getResultList()) //$NON-NLS-1$
					entities.put(((PersistentMetricEntity) o).getId(), (PersistentMetricEntity) o);

				// The window is (correlatedOn, now]: a tick stamped exactly at the old mark was
				// counted last time and is not counted again.
				correlate(em, readTicks(em, metrics.getCorrelatedOn(), now), entities, metrics);
				// The mark is set before the monthly step, so if that step throws, the catch below
				// still saves it together with the new all-time values, and these ticks are not
				// correlated a second time.
				metrics.setCorrelatedOn(now);
				try {
					// The month is a rolling window of MONTH.getMsBackInTime() before now, not the
					// calendar month that periodStart uses.
					List<TickRow> lastMonth = readTicks(em, now - PersistentCorrelationResolution.MONTH.getMsBackInTime(), now);
					updateMonthlyValues(lastMonth, entities, metrics);
					writeMachinesUsage(lastMonth, now);
				} catch (Exception e) {
					// Saves what correlate has already changed, then rethrows; the finally blocks
					// still close the entity manager and unlock the transaction.
					tx.saveImmutable(metrics);
					throw e;
				}
			} finally {
				em.close();
			}
			metrics.setCorrelatedOn(now);
			// consolidatedOn advances only when every step has succeeded.
			metrics.setConsolidatedOn(now);
			tx.saveImmutable(metrics);
		} finally {
			// The transaction is unlocked on every path, including when a save throws.
			tx.unlock();
		}
		// Publishing is scheduled only after a successful pass, because an exception above leaves
		// the method before this line.
		new ScanAndPublishJob(null, new String[] { "metrics" }).schedule(); //$NON-NLS-1$
	}

	/**
	 * Drops the machines revoked from a licence group from that group's entries of the machines'
	 * usage.
	 */
	public synchronized void cleanRevokedMachinesByEntityID() {
		// Reads the stored file, prunes it, and rewrites it only when an entry was removed; errors
		// are logged rather than thrown.
		try {
			Properties usage = readMachinesUsage();
			if (removeRevokedMachines(usage))
				storeMachinesUsage(usage);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to remove the revoked machines from the machines usage", e); //$NON-NLS-1$
		}
	}

	private List<TickRow> readTicks(EntityManager em, long after, long until) {
		// The LEFT JOIN gives one row per linked entity, so a tick linked to two entities appears
		// twice with the same ID, and ORDER BY t.ID keeps those rows adjacent. correlate relies on
		// that order to count each tick once for the whole server. A tick with no link gives one
		// row with a null entity.
		List<?> rows = em.createNativeQuery("SELECT t.ID, t.MACHINE_ID, t.TICK_AT, t.TYPE, t.TICK_COUNT, e.METRIC_ENT_ID" //$NON-NLS-1$
				+ " FROM METRIC_TICK t LEFT JOIN TICK_ENT e ON e.METRIC_TICK_ID = t.ID" //$NON-NLS-1$
				+ " WHERE t.TICK_AT > ?1 AND t.TICK_AT <= ?2 ORDER BY t.ID") //$NON-NLS-1$
				.setParameter(1, after).setParameter(2, until).getResultList();
		List<TickRow> ticks = new ArrayList<TickRow>();
		for (Object o : rows) {
			Object[] row = (Object[]) o;
			TickRow tick = new TickRow();
			tick.id = ((Number) row[0]).longValue();
			tick.machine = ((Number) row[1]).intValue();
			tick.when = ((Number) row[2]).longValue();
			// TYPE is stored as the enum ordinal; an out-of-range value throws
			// ArrayIndexOutOfBoundsException and aborts the pass.
			tick.type = PersistentMetricType.values()[((Number) row[3]).intValue()];
			tick.count = ((Number) row[4]).intValue();
			tick.entity = row[5] == null ? -1 : ((Number) row[5]).intValue();
			ticks.add(tick);
		}
		return ticks;
	}

	/**
	 * Adds each tick to its entity's counts and, once per tick, to the whole server's.
	 */
	private void correlate(EntityManager em, List<TickRow> ticks, Map<Integer, PersistentMetricEntity> entities,
			GlobalMetrics metrics) {
		// Keys are [entity, resolution, type, periodStart] lists, which compare element by
		// element, so ticks in the same day, week or month are summed in memory before one
		// database write per key. For example, two same-type ticks on one day for entity 5 give
		// one DAY key holding their summed counts.
		Map<List<Object>, Integer> counts = new HashMap<List<Object>, Integer>();
		long previous = -1;
		for (TickRow tick : ticks) {
			// A repeated id is the same tick joined to another entity: it adds to that entity but
			// not again to the server-wide -1 total. For example, tick 9 with count 3, linked to
			// entities 4 and 7, adds 3 to each of them and adds 3, not 6, to -1.
			boolean newTick = tick.id != previous;
			previous = tick.id;
			for (PersistentCorrelationResolution resolution : PersistentCorrelationResolution.values()) {
				long start = periodStart(tick.when, resolution);
				if (tick.entity != -1)
					add(counts, List.<Object> of(tick.entity, resolution, tick.type, start), tick.count);
				if (newTick)
					add(counts, List.<Object> of(-1, resolution, tick.type, start), tick.count);
			}
			// All-time values are incremented once per row, so a tick linked to several entities
			// increments each of them; USAGE has no all-time type and is skipped here.
			GlobalMetricsEntity entity = globalEntity(metrics, entities.get(tick.entity));
			GlobalMetricsEntityValueType alltime = alltime(tick.type);
			if (entity != null && alltime != null)
				entity.incrementValue(alltime, tick.when);
		}
		// With no ticks, no database transaction is opened.
		if (counts.isEmpty())
			return;
		// All counts are written in one transaction, and nothing is committed if any lookup or
		// write throws first.
		em.getTransaction().begin();
		for (Map.Entry<List<Object>, Integer> count : counts.entrySet()) {
			List<Object> key = count.getKey();
			PersistentCorrelationCount row;
			boolean stored = true;
			try {
				// Looks up the existing row for the key, matching the enums by ordinal;
				// NoResultException when there is no such row selects the insert branch.
				row = (PersistentCorrelationCount) em.createNativeQuery(
						"SELECT * FROM METRIC_CORR WHERE ENTITY_ID = ?1 AND RESOLUTION = ?2 AND TYPE = ?3 AND CORR_AT = ?4", //$NON-NLS-1$
						PersistentCorrelationCount.class).setParameter(1, key.get(0))
						.setParameter(2, ((PersistentCorrelationResolution) key.get(1)).ordinal())
						.setParameter(3, ((PersistentMetricType) key.get(2)).ordinal()).setParameter(4, key.get(3))
						.setMaxResults(1).getSingleResult();
			} catch (NoResultException e) {
				stored = false;
				row = new PersistentCorrelationCount();
				row.setMetricEntityID((Integer) key.get(0));
				row.setResolution((PersistentCorrelationResolution) key.get(1));
				row.setType((PersistentMetricType) key.get(2));
				row.setWhen((Long) key.get(3));
			}
			// The batch total is added to whatever the row already held, so successive runs
			// accumulate.
			row.setCount(row.getCount() + count.getValue());
			// A row that was found is merged, and a new one is persisted.
			if (stored)
				em.merge(row);
			else
				em.persist(row);
		}
		em.getTransaction().commit();
	}

	/**
	 * The last month's installs, uninstalls and upgrades of each entity, and its USAGE: the number
	 * of machines with a usage tick. Entities without ticks in the last month lose these values.
	 */
	private void updateMonthlyValues(List<TickRow> ticks, Map<Integer, PersistentMetricEntity> entities,
			GlobalMetrics metrics) {
		// Every entity is first marked untouched and then marked again only if it has a tick in
		// the last month; removeNonAlltimeValuesForUntouchedEntities at the end works from these
		// marks.
		if (metrics.getMetricEntityTypes() != null) {
			for (GlobalMetricsEntityBucket bucket : metrics.getMetricEntityTypes())
				if (bucket.getMetricEntities() != null)
					for (GlobalMetricsEntity entity : bucket.getMetricEntities())
						entity.setTouched(false);
		}
		// Totals are rebuilt each run from the month's ticks alone and copied over the stored
		// values, so they replace what was stored rather than add to it.
		Map<GlobalMetricsEntity, Map<GlobalMetricsEntityValueType, GlobalMetricsEntityValue>> monthly = new HashMap<GlobalMetricsEntity, Map<GlobalMetricsEntityValueType, GlobalMetricsEntityValue>>();
		Map<GlobalMetricsEntity, Set<Integer>> machines = new HashMap<GlobalMetricsEntity, Set<Integer>>();
		for (TickRow tick : ticks) {
			GlobalMetricsEntity entity = globalEntity(metrics, entities.get(tick.entity));
			if (entity == null)
				continue;
			entity.setTouched(true);
			Map<GlobalMetricsEntityValueType, GlobalMetricsEntityValue> values = monthly.get(entity);
			if (values == null) {
				values = new HashMap<GlobalMetricsEntityValueType, GlobalMetricsEntityValue>();
				monthly.put(entity, values);
				machines.put(entity, new HashSet<Integer>());
			}
			// Relies on each PersistentMetricType name also being a GlobalMetricsEntityValueType
			// name; if one is not, valueOf throws IllegalArgumentException.
			GlobalMetricsEntityValueType type = GlobalMetricsEntityValueType.valueOf(tick.type.name());
			// USAGE counts distinct machines per entity: a machine's second usage tick fails the
			// set add and is skipped. For example, usage ticks from machines 1, 1 and 2 give USAGE
			// 2.
			if (type == GlobalMetricsEntityValueType.USAGE && !machines.get(entity).add(tick.machine))
				continue;
			GlobalMetricsEntityValue value = values.get(type);
			if (value == null) {
				value = new GlobalMetricsEntityValue();
				values.put(type, value);
			}
			value.increment(tick.when);
		}
		// Only entities with ticks in the last month are in the map. For each monthly type, a
		// computed total replaces the stored count, first and last, and a missing one removes the
		// stored value.
		for (Map.Entry<GlobalMetricsEntity, Map<GlobalMetricsEntityValueType, GlobalMetricsEntityValue>> entity : monthly.entrySet()) {
			for (GlobalMetricsEntityValueType type : MONTHLY_VALUES) {
				GlobalMetricsEntityValue value = entity.getValue().get(type);
				if (value == null) {
					entity.getKey().removeValueForType(type);
				} else {
					GlobalMetricsEntityValue stored = entity.getKey().getOrCreateValue(type);
					stored.setCount(value.getCount());
					stored.setFirst(value.getFirst());
					stored.setLast(value.getLast());
				}
			}
		}
		metrics.removeNonAlltimeValuesForUntouchedEntities();
	}

	/**
	 * For each resolution, the machines of the ticks in its latest period, with the time they were
	 * last seen, keyed "TYPE-entity-RESOLUTION" ("systemwide" for the whole server).
	 */
	private void writeMachinesUsage(List<TickRow> ticks, long now) throws Exception {
		// The inner TreeMap lists each key's machines in ascending id order within the written
		// value.
		Map<String, Map<Integer, Long>> seen = new TreeMap<String, Map<Integer, Long>>();
		for (TickRow tick : ticks) {
			for (PersistentCorrelationResolution resolution : PersistentCorrelationResolution.values()) {
				// Only ticks strictly inside the resolution's window back from now count; a tick
				// exactly getMsBackInTime() old is left out.
				if (tick.when <= now - resolution.getMsBackInTime())
					continue;
				// Every tick, linked or not, feeds the systemwide key; the repeated join rows of
				// one tick only rewrite the same machine's time.
				see(seen, tick.type + "-systemwide-" + resolution, tick); //$NON-NLS-1$
				if (tick.entity != -1)
					see(seen, tick.type + "-" + tick.entity + "-" + resolution, tick); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		Properties usage = new Properties();
		for (Map.Entry<String, Map<Integer, Long>> key : seen.entrySet()) {
			StringBuilder value = new StringBuilder();
			for (Map.Entry<Integer, Long> machine : key.getValue().entrySet()) {
				if (value.length() > 0)
					value.append(',');
				// Entries are machineId|lastSeen joined by commas, so two machines give a value
				// like 3|t1,8|t2.
				value.append(machine.getKey()).append('|').append(machine.getValue());
			}
			usage.setProperty(key.getKey(), value.toString());
		}
		// Revoked machines are pruned before the write, so this path never stores them.
		removeRevokedMachines(usage);
		storeMachinesUsage(usage);
	}

	/**
	 * Keeps the latest time per machine under the key; an older tick never lowers it.
	 */
	private static void see(Map<String, Map<Integer, Long>> seen, String key, TickRow tick) {
		Map<Integer, Long> machines = seen.get(key);
		if (machines == null) {
			machines = new TreeMap<Integer, Long>();
			seen.put(key, machines);
		}
		Long last = machines.get(tick.machine);
		if (last == null || last < tick.when)
			machines.put(tick.machine, tick.when);
	}

	/**
	 * Removes from the entries of each licence group's entity the machines revoked from the group
	 * (those that did not reappear since). True when something was removed.
	 */
	private boolean removeRevokedMachines(Properties usage) throws Exception {
		RevokedLicenses revoked = LicensesServices.getInstance().getRevokedLicenses();
		// With no revocations or no entries, nothing is queried, and false lets
		// cleanRevokedMachinesByEntityID skip the write.
		if (revoked == null || !revoked.hasRevokedLicenses() || usage.isEmpty())
			return false;
		boolean changed = false;
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			for (RevokedLicense license : revoked.getRevokedLicenses()) {
				Set<Integer> machines = license.getRevokedMachinesIDs(false);
				// A licence with no revoked machines is skipped before its entity is queried.
				if (machines.isEmpty())
					continue;
				List<?> entity = em.createNativeQuery("SELECT * FROM METRIC_ENT WHERE ENTITY_TYPE = ?1 AND ENTITY_REF = ?2", //$NON-NLS-1$
						PersistentMetricEntity.class).setParameter(1, PersistentMetricEntityType.LICENSE_GROUP.name())
						.setParameter(2, license.getLicenseGroup()).getResultList();
				if (entity.isEmpty())
					continue;
				// Matches keys of the form TYPE-id-RESOLUTION for this group's entity; the dashes
				// on both sides keep id 4 from matching 14 or 41. Only the first entity row
				// returned for the group is used.
				String infix = "-" + ((PersistentMetricEntity) entity.get(0)).getId() + "-"; //$NON-NLS-1$ //$NON-NLS-2$
				for (String key : usage.stringPropertyNames()) {
					if (!key.contains(infix))
						continue;
					StringBuilder kept = new StringBuilder();
					// Empty entries are skipped; each remaining entry is tested by the id before
					// its bar against the revoked set.
					for (String entry : usage.getProperty(key).split(",")) { //$NON-NLS-1$
						if (entry.length() == 0)
							continue;
						if (machines.contains(Integer.valueOf(entry.substring(0, entry.indexOf('|'))))) {
							changed = true;
							continue;
						}
						if (kept.length() > 0)
							kept.append(',');
						kept.append(entry);
					}
					// A key keeps its place even when all of its machines are removed, with an
					// empty value.
					usage.setProperty(key, kept.toString());
				}
			}
		} finally {
			em.close();
		}
		return changed;
	}

	private static File machinesUsageFile() {
		// The one path that both the read and the store use, under the model data directory.
		return new File(ModelTransaction.getDataDirectory(), "metrics/machines.usage.gz"); //$NON-NLS-1$
	}

	private static Properties readMachinesUsage() throws IOException {
		Properties usage = new Properties();
		File file = machinesUsageFile();
		// A missing file reads as empty usage, which removeRevokedMachines treats as nothing to
		// do.
		if (file.isFile()) {
			InputStream in = new GZIPInputStream(new FileInputStream(file), 65536);
			try {
				usage.load(in);
			} finally {
				in.close();
			}
		}
		return usage;
	}

	private static void storeMachinesUsage(Properties usage) throws IOException {
		File file = machinesUsageFile();
		// Creates the metrics directory on the first write; FileOutputStream replaces the file as
		// a whole.
		file.getParentFile().mkdirs();
		OutputStream out = new GZIPOutputStream(new FileOutputStream(file), 65536);
		try {
			// Closing the gzip stream finishes the compressed data, and the finally closes it even
			// when store throws.
			usage.store(out, null);
		} finally {
			out.close();
		}
	}

	private static GlobalMetricsEntity globalEntity(GlobalMetrics metrics, PersistentMetricEntity entity) {
		// Entities without a type or with an empty reference are left out of the global metrics;
		// valueOf requires each PersistentMetricEntityType name to exist in
		// GlobalMetricsEntityType.
		if (entity == null || entity.getType() == null || entity.getEntity() == null || entity.getEntity().length() == 0)
			return null;
		return metrics.getOrCreateEntity(GlobalMetricsEntityType.valueOf(entity.getType().name()), entity.getEntity());
	}

	private static GlobalMetricsEntityValueType alltime(PersistentMetricType type) {
		// A type named X maps to X_ALLTIME, and USAGE maps to null.
		return type == PersistentMetricType.USAGE ? null : GlobalMetricsEntityValueType.valueOf(type.name() + "_ALLTIME"); //$NON-NLS-1$
	}

	private static void add(Map<List<Object>, Integer> counts, List<Object> key, int count) {
		Integer before = counts.get(key);
		// The first count for an unseen key starts its total; later counts are added to it.
		counts.put(key, before == null ? count : before + count);
	}

	/**
	 * The start of the day, week or month (local time) that holds the time.
	 */
	private static long periodStart(long when, PersistentCorrelationResolution resolution) {
		// Calendar.getInstance uses the default time zone and locale, so both the midnight
		// boundary and the first day of the week follow the server's settings. For example, with
		// WEEK and Monday as the first day, a Thursday tick maps to that week's Monday midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(when);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Any other resolution keeps the midnight of the tick's own day.
		if (resolution == PersistentCorrelationResolution.WEEK)
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		else if (resolution == PersistentCorrelationResolution.MONTH)
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
