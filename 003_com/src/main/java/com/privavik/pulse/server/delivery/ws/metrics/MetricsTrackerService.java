/*
 * Records client machines and metric ticks through JPA and exports the stored metric data as CSV
 * files. logMachine derives a stable system ID from host and user, then finds or creates the
 * machine row and returns its database ID. logTick stores a real-time tick for that ID and links
 * it to metric entities, creating any that are missing, and can append a readable line to a
 * tracking file. The export methods read correlation counts, or a gzipped machine-usage properties
 * file, and resolve entity references through the same entity lookup that logTick uses. One
 * eagerly created instance holds the tracking writer that every call shares.
 */
package com.privavik.pulse.server.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationCount;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMachine;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTick;
import com.privavik.pulse.server.delivery.model.PersistentMetricTickResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTypeScope;
import com.privavik.pulse.server.delivery.model.PersistentTickEntity;
import com.privavik.pulse.server.delivery.ws.MySQLSafeQueryUtil;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.migration.MyEclipseLicenseMetricsMigrationTool;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MetricsTrackerService {

	/**
	 * Orders entities by the name of their type, then by ID. In a TreeSet, two entities with the
	 * same type name and ID count as one, so the tracking line lists each pair once.
	 */
	public class MetricEntityComparator implements Comparator<MetricEntity> {

		public int compare(MetricEntity arg0, MetricEntity arg1) {
			int temp = arg0.getType().name().compareTo(arg1.getType().name());
			if (temp != 0)
				return temp;
			return arg0.getId().compareTo(arg1.getId());
		}
	}

	/**
	 * Alphabet for encode: each 6-bit value from 0 to 63 picks the character at that index.
	 */
	static final private String base64code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
	/**
	 * Client metric types that retrieveData keeps. Their order here is also the column order of
	 * the multi-column CSV header.
	 */
	final private static List<PersistentMetricType> RELEVANT_CLIENT_METRIC_TYPES;
	static {
		List<PersistentMetricType> relevantCLientMetricTypes = new ArrayList<PersistentMetricType>();
		relevantCLientMetricTypes.add(PersistentMetricType.INSTALL);
		relevantCLientMetricTypes.add(PersistentMetricType.UNINSTALL);
		relevantCLientMetricTypes.add(PersistentMetricType.UPGRADE);
		relevantCLientMetricTypes.add(PersistentMetricType.USAGE);
		RELEVANT_CLIENT_METRIC_TYPES = Collections
				.unmodifiableList(relevantCLientMetricTypes);
	}
	/**
	 * Null unless the system property metrics.tracking.file is set and the file opens. It appends
	 * to the file and flushes on println.
	 */
	private PrintWriter trackMetricTicks;

	/**
	 * Created when the class loads, so metrics.tracking.file must be set before the class is first
	 * used, or tracking stays off.
	 */
	private static MetricsTrackerService instance = new MetricsTrackerService();

	private MetricsTrackerService() {
		String trackMetricTicks = System.getProperty("metrics.tracking.file"); //$NON-NLS-1$
		if (trackMetricTicks != null) {
			File metricsLog = new File(trackMetricTicks);
			try {
				// Creates the parent directories first so that opening the file does not fail on a
				// missing folder. A bare file name has no parent and skips this.
				if (metricsLog.getParentFile() != null)
					metricsLog.getParentFile().mkdirs();
				this.trackMetricTicks = new PrintWriter(new FileWriter(
						metricsLog, true), true);
				DeliveryLog.io().log(
						Level.INFO,
						"Tracking metrics to: "
								+ metricsLog.getAbsolutePath());
			} catch (IOException e) {
				// A failure only logs a warning and leaves tracking off. Construction still
				// succeeds.
				DeliveryLog
						.io()
						.log(
								Level.WARNING,
								"Unable to tracking metrics to: "
										+ metricsLog.getAbsolutePath(), e);
			}
		}
	}

	public static MetricsTrackerService getInstance() {
		return instance;
	}

	/**
	 * Falls back to the IP addresses when host or user is missing, and lowercases the given
	 * values. Because of this, "Host" and "host" give the same system ID and the same machine row.
	 */
	public int logMachine(EntityManager em, String externalIPAddress,
			String clientIPAddress, String host, String clientUser) {
		// If the system id is created using null variables, the machine wont be
		// found.
		if (host == null)
			host = externalIPAddress;
		else
			host = host.toLowerCase();

		if (clientUser == null)
			clientUser = clientIPAddress;
		else
			clientUser = clientUser.toLowerCase();

		boolean entityChanged = false;
		// The transaction covers both the lookup and any insert or update. It commits only when
		// something was written and rolls back otherwise, so an unchanged machine leaves no write
		// behind.
		em.getTransaction().begin();

		String systemID = calculateSystemID(host, clientUser);
		PersistentMachine machine = findMachine(systemID, em);

		if (machine == null) {
			machine = createMachine(systemID, externalIPAddress,
					clientIPAddress, host, clientUser, em);
			entityChanged = true;
		} else {
			entityChanged = updateMachineIfNecessary(machine, systemID,
					externalIPAddress, clientIPAddress, host, clientUser, em);
		}

		if (entityChanged)
			em.getTransaction().commit();
		else
			em.getTransaction().rollback();

		// For a new machine, the flush and refresh in createMachine have already filled in the
		// generated ID by this point.
		return machine.getId();
	}

	/**
	 * Returns null when no row matches. The query helper caps the result at one row, so
	 * getSingleResult cannot fail on duplicate system IDs.
	 */
	public static PersistentMachine findMachine(String systemID, EntityManager em) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT * FROM INST_MACHINE WHERE SYSTEM_ID = ?1"); //$NON-NLS-1$
		Query hql = MySQLSafeQueryUtil.createNativeQueryWithMaxResult(em,
				query.toString(), PersistentMachine.class, 1);
		hql.setParameter(1, systemID);
		PersistentMachine machine = null;
		try {
			machine = (PersistentMachine) hql.getSingleResult();
		} catch (NoResultException e) {
			machine = null;
		}
		return machine;
	}

	private boolean updateMachineIfNecessary(PersistentMachine machine,
			String systemID, String externalIPAddress, String clientIPAddress,
			String host, String clientUser, EntityManager em) {
		boolean entityChanged = false;

		// The log message shows the raw values before the placeholders below replace them.
		if (externalIPAddress == null || clientIPAddress == null
				|| host == null || clientUser == null) {
			DeliveryLog.io().log(
					Level.INFO,
					MessageFormat
							.format(
									"Incomplete persistent metric data [externalip : {0}] [clientip : {1}] [host : {2} [user : {3}]]", //$NON-NLS-1$
									externalIPAddress, clientIPAddress, host,
									clientUser));
		}
		// Nulls are replaced with the same placeholders that createMachine stores. A repeat call
		// with the same missing values then compares equal and writes nothing.
		clientIPAddress = clientIPAddress == null ? "0.0.0.0" : clientIPAddress; //$NON-NLS-1$
		externalIPAddress = externalIPAddress == null ? "0.0.0.0" //$NON-NLS-1$
				: externalIPAddress;
		host = host == null ? "generic-host" : host; //$NON-NLS-1$
		clientUser = clientUser == null ? "generic-user" : clientUser; //$NON-NLS-1$

		if (!CompareUtil.equalsWithNull(machine.getClientIPAddress(),
				clientIPAddress)) {
			machine.setClientIPAddress(clientIPAddress);
			entityChanged = true;
		}
		if (!CompareUtil.equalsWithNull(machine.getExternalIPAddress(),
				externalIPAddress)) {
			machine.setExternalIPAddress(externalIPAddress);
			entityChanged = true;
		}
		if (!CompareUtil.equalsWithNull(machine.getHost(), host)) {
			machine.setHost(host);
			entityChanged = true;
		}
		if (!CompareUtil.equalsWithNull(machine.getClientUser(), clientUser)) {
			machine.setClientUser(clientUser);
			entityChanged = true;
		}

		// Persists only when at least one field differs. The return value tells logMachine whether
		// to commit.
		if (entityChanged)
			em.persist(machine);
		return entityChanged;
	}

	private PersistentMachine createMachine(String systemID,
			String externalIPAddress, String clientIPAddress, String host,
			String clientUser, EntityManager em) {
		PersistentMachine machine = new PersistentMachine();
		machine.setSystemID(systemID);
		machine
				.setExternalIPAddress(externalIPAddress == null ? "0.0.0.0" //$NON-NLS-1$
						: externalIPAddress);
		machine
				.setClientIPAddress(clientIPAddress == null ? "0.0.0.0" : clientIPAddress); //$NON-NLS-1$
		machine.setHost(host == null ? "generic-host" : host); //$NON-NLS-1$
		machine
				.setClientUser(clientUser == null ? "generic-user" : clientUser); //$NON-NLS-1$
		if (externalIPAddress == null || clientIPAddress == null
				|| host == null || clientUser == null) {
			DeliveryLog.io().log(
					Level.INFO,
					MessageFormat
							.format(
									"Incomplete persistent metric data [externalip : {0}] [clientip : {1}] [host : {2} [user : {3}]]", //$NON-NLS-1$
									externalIPAddress, clientIPAddress, host,
									clientUser));
		}
		// Flush and refresh make the database assign the ID before logMachine reads it.
		em.persist(machine);
		em.flush();
		em.refresh(machine);
		return machine;
	}

	/**
	 * Needs a non-null type and scope, and returns an ERROR status without writing anything if
	 * either is missing. Entities it infers are added to the caller's set, so the set must accept
	 * additions.
	 */
	public IStatus logTick(EntityManager em, int machine, Set<MetricEntity> ent,
			PersistentMetricType type, PersistentMetricTypeScope scope) {
		if (type == null)
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"PersistentMetricType is required"); //$NON-NLS-1$
		if (scope == null)
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"PersistentMetricTypeScope is required"); //$NON-NLS-1$

		boolean hasStandard = false;
		boolean hasMulti = false;
		boolean hasSingle = false;
		boolean hasSdc = false;
		// One pass sets flags for the standard pack and for the three kinds of license group. A
		// group ID such as "MyEclipse Pro" counts as multi; the exact ID "MyEclipse" counts as
		// single.
		for (MetricEntity e : ent) {
			if (e.getType() == GlobalMetricsEntityType.PACK) {
				if (e.getId().equals("eclipse-standard")) //$NON-NLS-1$
					hasStandard = true;
			}
			if (e.getType() == GlobalMetricsEntityType.LICENSE_GROUP) {
				String id = e.getId();
				if (id.equals("SDC Eclipse License")) //$NON-NLS-1$
					hasSdc = true;
				else if (id.startsWith("MyEclipse ")) { //$NON-NLS-1$
					hasMulti = true;
				} else if ("MyEclipse".equals(id)) { //$NON-NLS-1$
					hasSingle = true;
				}
			}
		}

		// ensure SDC Eclipse License group is added when Eclipse Standard is
		// selected
		if (hasStandard && !hasSdc) {
			MetricEntity arg3 = new MetricEntity();
			arg3.setType(GlobalMetricsEntityType.LICENSE_GROUP);
			arg3.setId("SDC Eclipse License"); //$NON-NLS-1$
			ent.add(arg3);
		}

		// add the general MyEclipse group when only a specific MyEclipse group
		// is present, unless the migration is running
		if (hasMulti && !hasSingle
				&& !MyEclipseLicenseMetricsMigrationTool.isMyEclipseMigrationRunning) {
			MetricEntity arg3 = new MetricEntity();
			arg3.setType(GlobalMetricsEntityType.LICENSE_GROUP);
			arg3.setId("MyEclipse");
			ent.add(arg3);
		}

		em.getTransaction().begin();
		// Each tick counts 1 at REAL_TIME resolution and is stamped with the current time in
		// milliseconds.
		PersistentMetricTick tick = new PersistentMetricTick();
		tick.setMachine(machine);
		tick.setWhen(new Date().getTime());
		tick.setType(type);
		tick.setScope(scope);
		tick.setCount(1);
		tick.setResolution(PersistentMetricTickResolution.REAL_TIME);
		em.persist(tick);
		// The tick ID is needed for the link rows, so it is flushed and refreshed before the loop.
		em.flush();
		em.refresh(tick);

		// Creates unknown entities inside the same transaction. A null lookup skips only that
		// entity, and the tick is still committed.
		for (MetricEntity e : ent) {
			PersistentMetricEntity metricEntity = findMetricEntity(
					PersistentMetricEntityType.from(e.getType()), e.getId(),
					true, em);
			// ignore this metric
			if (metricEntity == null)
				continue;

			PersistentTickEntity pte = new PersistentTickEntity();
			pte.setTickID(tick.getId());
			pte.setEntityID(metricEntity.getId());
			em.persist(pte);
		}
		em.getTransaction().commit();

		// The tracking line is built after commit, so it describes only ticks that were stored. It
		// looks like "<short time> [host1:user1] USAGE (pack-eclipse-standard)". Entities are
		// sorted so the same set always prints in the same order.
		if (trackMetricTicks != null) {
			PersistentMachine data = em.find(PersistentMachine.class, machine);
			if (data != null) {
				StringBuffer line = new StringBuffer(DateFormat
						.getTimeInstance(DateFormat.SHORT).format(new Date()));
				line.append(" ["); //$NON-NLS-1$
				line.append(data.getHost());
				line.append(':');
				line.append(data.getClientUser());
				line.append("] "); //$NON-NLS-1$
				line.append(type.name());
				Set<MetricEntity> sortedEntities = new TreeSet<MetricEntity>(
						new MetricEntityComparator());
				sortedEntities.addAll(ent);
				for (MetricEntity m : sortedEntities) {
					line.append(" ("); //$NON-NLS-1$
					line.append(m.getType().name().toLowerCase());
					line.append('-');
					line.append(m.getId());
					line.append(')');
				}
				trackMetricTicks.println(line.toString());
				trackMetricTicks.flush();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Matches on the type's string form and the reference ID. With createIfMissing set, a miss
	 * inserts and flushes a new entity inside the caller's open transaction. Without it, a miss
	 * returns null and nothing is written.
	 */
	private PersistentMetricEntity findMetricEntity(
			PersistentMetricEntityType type, String id, boolean createIfMissing,
			EntityManager em) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT * FROM METRIC_ENT WHERE ENTITY_TYPE = ?1"); //$NON-NLS-1$
		query.append(" AND ENTITY_REF = ?2"); //$NON-NLS-1$
		Query hql = MySQLSafeQueryUtil.createNativeQueryWithMaxResult(em,
				query.toString(), PersistentMetricEntity.class, 1);
		hql.setParameter(1, String.valueOf(type));
		hql.setParameter(2, id);
		PersistentMetricEntity entity = null;
		try {
			entity = (PersistentMetricEntity) hql.getSingleResult();
		} catch (NoResultException e) {
			if (createIfMissing) {
				entity = new PersistentMetricEntity();
				entity.setEntity(id);
				entity.setType(type);
				em.persist(entity);
				em.flush();
				em.refresh(entity);
			} else
				entity = null;
		}
		return entity;
	}

	/**
	 * Loads all data and closes the entity manager before it opens the output file. A file that
	 * cannot be created therefore still costs one query, and it returns an ERROR status.
	 */
	public IStatus writeMetricsToCSV(File file,
			PersistentMetricEntityType entityType, String entityRef, long startAt, long endAt, PersistentCorrelationResolution resolution, PersistentMetricType type) {
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();

		// without a type the resolution is always a day
		if (type == null) {
			// The multi-column export always reads daily rows, or weekly rows for usage. Setting
			// DAY here makes the gap-filling step below use the daily offset.
			resolution = PersistentCorrelationResolution.DAY;
		}
		
		List<PersistentCorrelationCount> data;
		try {
			data = retrieveData(entityType, entityRef, startAt, endAt, resolution, type, em);
		} finally {
			em.close();
		}
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					file), "UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Could not create the CSV file", e); //$NON-NLS-1$
		}

		try {

			// write the single colum version
			if (type != null) {
				out.print("WHEN"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.println(type.name());
				for (PersistentCorrelationCount corr : data) {
					out.print(corr.getWhen());
					out.print(","); //$NON-NLS-1$
					out.println(corr.getCount());
				}
				return Status.OK_STATUS;
			}

			// keep track of the previous date
			long previousDate = -1;
			// the value of counts for the previous date
			int[] countsOfPreviousDate = new int[RELEVANT_CLIENT_METRIC_TYPES
					.size()];
			Arrays.fill(countsOfPreviousDate, 0);

			// write the header
			out.print("WHEN"); //$NON-NLS-1$
			for (PersistentMetricType clientType : RELEVANT_CLIENT_METRIC_TYPES) {
				out.print(","); //$NON-NLS-1$
				out.print(clientType.name());
			}
			out.println();

			// stub some data
			if ("true".equals(System.getProperty("data.mock"))) { //$NON-NLS-1$ //$NON-NLS-2$
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -60);
				int base = 50;
				for (int i = 0; i < 60; i++) {
					out.print(cal.getTimeInMillis());
					out.print(',');
					out
							.print((int) (Math.random() * base * .05 + base * Math.max((60 - i)/60, .2)*1.));
					out.print(',');
					out.print((int) (Math.random() * base * .05 + base * .05));
					out.print(',');
					out.print((int) (Math.random() * base * .1 + base * .3));
					out.print(',');
					out.print((int) (Math.random() * base * .1 + base * .6));
					out.println();
					base += ((int) (Math.random() * 3))
							+ ((10 - (i / 6)) * 2);
					cal.add(Calendar.DATE, 1);
				}
				return Status.OK_STATUS;
			}

			// Each correlation carries one type's count for one timestamp. Rows that share a
			// timestamp are merged into one CSV line, and missing periods are written as all-zero
			// lines.
			long timeOffset = resolution.getMsBackInTime();
			
			for (PersistentCorrelationCount count : data) {
				long newDate = count.getWhen();

				// we just changed day (and it is not the first row)
				if (newDate != previousDate) {
					// write the row for the previous date
					if (previousDate != -1) {
						writeValuesForDate(out, previousDate,
								countsOfPreviousDate);
						Arrays.fill(countsOfPreviousDate, 0);
						// fill the gaps if there are any
						while (previousDate + timeOffset + 60*60*1000 < newDate) {
							previousDate += timeOffset;
							writeValuesForDate(out, previousDate,
									countsOfPreviousDate);
						}
					} else {
						Arrays.fill(countsOfPreviousDate, 0);
					}
					previousDate = newDate;
				}
				// The slot is the type's ordinal in PersistentMetricType. A later row with the
				// same type and timestamp overwrites the earlier count.
				countsOfPreviousDate[count.getType().ordinal()] = count
						.getCount();
			}
			// Flushes the last group. If there was no data, previousDate is still -1, so only the
			// header is written.
			writeValuesForDate(out, previousDate, countsOfPreviousDate);
		} finally {
			out.close();
		}

		return Status.OK_STATUS;
	}

	/**
	 * Without a type, findMachinesFor returns nothing and the single-column branch is skipped, so
	 * the file is created but left empty.
	 */
	public IStatus writeMachinesUsageToCSV(File file,
			PersistentMetricEntityType entityType, String entityRef, PersistentCorrelationResolution resolution, PersistentMetricType type) {
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();

		Map<PersistentMachine, Long> machineSet;
		try {
			machineSet = findMachinesFor(entityType,
					entityRef, resolution, type, em);
		} finally {
			em.close();
		}
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
					file), "UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Could not create the CSV file", e); //$NON-NLS-1$
		}

		try {

			// write the single column version
			if (type != null) {
				out.print("CLIENTIP"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.print("EXTERNALIP"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.print("HOST"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.print("USER"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.print("WHEN"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.print("REVOKED"); //$NON-NLS-1$
				out.print(","); //$NON-NLS-1$
				out.println("MACHINEID"); //$NON-NLS-1$
				
				// The map is a HashMap, so row order is not fixed. Each row makes its own
				// license-revocation lookup.
				for (PersistentMachine machines : machineSet.keySet()) {
					Long when = machineSet.get(machines);
					out.print(machines.getClientIPAddress());
					out.print(","); //$NON-NLS-1$
					out.print(machines.getExternalIPAddress());					
					out.print(","); //$NON-NLS-1$
					out.print(machines.getHost());
					out.print(","); //$NON-NLS-1$
					out.print(machines.getClientUser());
					out.print(","); //$NON-NLS-1$
					out.print(when);
					out.print(","); //$NON-NLS-1$
					out.print(isLicenseRevoked(entityRef, machines));
					out.print(","); //$NON-NLS-1$
					out.println(machines.getId());
				}
			}
		} finally {
			out.close();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns the text "true" or "false" for the CSV. A serialization failure is logged and
	 * reported as "false".
	 */
	private String isLicenseRevoked(String entityRef, PersistentMachine machines) {
		try {
			return LicensesServices.getInstance().isLicenseRevoked(
					machines.getId(), entityRef)?"true":"false";
		} catch (DeliverySerializationException e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to verify if license is revoked", e); //$NON-NLS-1$
		}
		return "false";
	}

	private void writeValuesForDate(PrintWriter out, long day,
			int[] countsPerType) {
		// -1 marks that no date has been seen yet. The call then writes nothing.
		if (day == -1)
			return;

		out.print(day);
		for (int count : countsPerType) {
			out.print(","); //$NON-NLS-1$
			out.print(count);
		}
		out.println();
	}

	/**
	 * If entityType and entityRef are both null, it reads the system-wide rows stored under entity
	 * ID -1. Otherwise it needs an existing entity and returns an empty list if there is none.
	 * Only values that are numbers go into the SQL text; entityRef is used only in the
	 * parameterized entity lookup.
	 */
	public List<PersistentCorrelationCount> retrieveData(
			PersistentMetricEntityType entityType, String entityRef,
			long startAt, long endAt,
			PersistentCorrelationResolution resolution,
			PersistentMetricType typeFilter, EntityManager em) {
		List<PersistentCorrelationCount> filteredCorrelations = new ArrayList<PersistentCorrelationCount>();

		int entityID;
		if (entityType == null && entityRef == null) {
			entityID = -1;
		} else {
			PersistentMetricEntity entity = findMetricEntity(entityType,
					entityRef, false, em);
			if (entity == null)
				return filteredCorrelations;
			entityID = entity.getId();
		}

		StringBuffer query = new StringBuffer();
		query.append("SELECT * FROM METRIC_CORR WHERE ENTITY_ID = "); //$NON-NLS-1$
		query.append(entityID);
		// With a filter, the rows must match both the given resolution and the type. resolution
		// must then be non-null.
		if (typeFilter != null) {
			query.append(" AND RESOLUTION = "); //$NON-NLS-1$
			query.append(resolution.ordinal());

			// one specific type was requested
			query.append(" AND TYPE = "); //$NON-NLS-1$
			query.append(typeFilter.ordinal());
		} else {
			// group the data by day, except for usage
			query.append(" AND ((RESOLUTION = "); //$NON-NLS-1$
			query.append(PersistentCorrelationResolution.DAY.ordinal());
			query.append(" AND TYPE != "); //$NON-NLS-1$
			query.append(PersistentMetricType.USAGE.ordinal());
			query.append(") OR (RESOLUTION = "); //$NON-NLS-1$
			query.append(PersistentCorrelationResolution.WEEK.ordinal());
			query.append(" AND TYPE = "); //$NON-NLS-1$
			query.append(PersistentMetricType.USAGE.ordinal());
			query.append("))"); //$NON-NLS-1$
		}

		query.append(" AND CORR_AT >= "); //$NON-NLS-1$
		query.append(startAt);
		query.append(" AND CORR_AT <= "); //$NON-NLS-1$
		query.append(endAt);

		// Ascending order is what writeMetricsToCSV needs to group by timestamp and fill gaps.
		query.append(" ORDER BY CORR_AT ASC"); //$NON-NLS-1$
		String sqlQuery = query.toString();
		List<?> rawCorrelations = em.createNativeQuery(sqlQuery,
				PersistentCorrelationCount.class).getResultList();

		// filter the types we don't want to show any data for
		for (Object o : rawCorrelations) {
			// Skips anything that is not a count. It then keeps only the four client types,
			// whatever the query returned.
			if (!(o instanceof PersistentCorrelationCount))
				continue;
			PersistentCorrelationCount count = (PersistentCorrelationCount) o;
			if (!RELEVANT_CLIENT_METRIC_TYPES.contains(count.getType()))
				continue;
			filteredCorrelations.add(count);
		}

		return filteredCorrelations;
	}

	/**
	 * Reads the same gzipped usage file as findMachinesFor and checks whether the machine ID
	 * appears under the key. A missing or unreadable file means an empty property set, so the
	 * result is false. typeFilter and resolution must be non-null, because toString is called on
	 * both.
	 */
	public boolean isMachineUsed(PersistentMetricEntityType entityType,
			String entityRef, PersistentCorrelationResolution resolution,
			PersistentMetricType typeFilter, int machineId, EntityManager em) {
		int entityID;
		if (entityType == null && entityRef == null) {
			entityID = -1;
		} else {
			PersistentMetricEntity entity = findMetricEntity(entityType,
					entityRef, false, em);
			if (entity == null)
				return false;
			entityID = entity.getId();
		}
		File usageFile = new File(ModelTransaction.getDataDirectory(),
				"metrics/machines.usage.gz"); //$NON-NLS-1$
		Properties usageProperties = new Properties();
		try {
			if (usageFile.isFile()) {
				InputStream in = new GZIPInputStream(new FileInputStream(
						usageFile), 65536);
				try {
					usageProperties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to load machine usage properties file", e); //$NON-NLS-1$
		}
		// The key is "<type>-<entity ID or systemwide>-<resolution>", built from the toString of
		// the type and the resolution. For example, entity 42 gives "<type>-42-<resolution>".
		String key = typeFilter.toString()
				+ "-" + (entityID == -1 ? "systemwide" : entityID) + "-" + resolution.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String oldValues = usageProperties.getProperty(key);
		String newValues = null;
		return lookForMachine(oldValues, new Integer(machineId).toString());
	}

	// entries are comma separated, each one "machineId|when"
	private boolean lookForMachine(String oldValues, String machine) {
		if(oldValues == null || oldValues.length() == 0)
			return false;
		StringTokenizer st = new StringTokenizer(oldValues, ","); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(value, "|"); //$NON-NLS-1$
			if (st2.nextToken().equals(machine))
				return true;
		}
		return false;
	}

	public Map<PersistentMachine, Long> findMachinesFor(
			PersistentMetricEntityType entityType, String entityRef, PersistentCorrelationResolution resolution,
			PersistentMetricType typeFilter, EntityManager em) {

		int entityID;
		if (entityType == null && entityRef == null) {
			entityID = -1;
		} else {
			PersistentMetricEntity entity = findMetricEntity(entityType,
					entityRef, false, em);
			if (entity == null)
				return new HashMap<PersistentMachine, Long>();
			entityID = entity.getId();
		}

		File usageFile = new File(ModelTransaction.getDataDirectory(),
				"metrics/machines.usage.gz"); //$NON-NLS-1$
		Properties usageProperties = new Properties();
		try {
			if (usageFile.isFile()) {
				InputStream in = new GZIPInputStream(new FileInputStream(
						usageFile), 65536);
				try {
					usageProperties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to load machine usage properties file", e); //$NON-NLS-1$
		}
		// The file is loaded before this check, so a null filter still reads the file and then
		// returns an empty map.
		if (typeFilter == null)
			return new HashMap<PersistentMachine, Long>();
		String key = typeFilter.toString()
				+ "-" + (entityID == -1 ? "systemwide" : entityID) + "-" + resolution.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String oldValues = usageProperties.getProperty(key);
		String newValues = null;
		return retrieveMachines(oldValues, em);
	}

	/**
	 * Parses each "id|when" entry into a machine and its timestamp. IDs with no machine row are
	 * skipped. A repeated ID keeps the last timestamp. A malformed entry throws
	 * NumberFormatException or NoSuchElementException out of the method.
	 */
	private Map<PersistentMachine, Long> retrieveMachines(String machineBuffer,
			EntityManager em) {
		Map<PersistentMachine, Long> properties = new HashMap<PersistentMachine, Long>();
		if(machineBuffer == null || machineBuffer.length() == 0)
			return properties;
		StringTokenizer st = new StringTokenizer(machineBuffer, ","); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String value = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(value, "|"); //$NON-NLS-1$
			int machineId = Integer.parseInt(st2.nextToken());
			long when = Long.parseLong(st2.nextToken());
			PersistentMachine machine = em.find(PersistentMachine.class, machineId);
			if (machine != null)
				properties.put(machine, when);
		}
		return properties;
	}

	/**
	 * Hashes host, ":-:" and user as UTF-8 with MD5, then encodes the digest. The 16-byte digest
	 * is padded to 18 bytes, which gives 24 characters; cutting to 20 keeps exactly the five
	 * groups that cover the first 15 digest bytes. Both arguments must be non-null.
	 */
	public static String calculateSystemID(String host, String clientUser) {
		// <--- start system id calculation
		String systemID;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			byte buff1[] = host.getBytes("UTF-8"); //$NON-NLS-1$
			algorithm.update(buff1, 0, buff1.length);
			byte buff2[] = ":-:".getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			algorithm.update(buff2, 0, buff2.length);
			byte buff3[] = clientUser.getBytes("UTF-8"); //$NON-NLS-1$
			algorithm.update(buff3, 0, buff3.length);
			byte raw[] = algorithm.digest();
			
			// binary to base64
			systemID = encode(raw);
			if (systemID.length() > 20)
				systemID = systemID.substring(0, 20);
		} catch (Exception e) {
			throw new RuntimeException("Could not retrieve or utilize MD5 algorithm", e); //$NON-NLS-1$
		}
		// <--- end of system id calculation
		return systemID;
	}

	/**
	 * Adds zero bytes to reach a multiple of 3. For example, 16 bytes need pad (3 - 1) % 3 = 2.
	 * Each 3-byte group becomes a 24-bit value that is split into four 6-bit alphabet indices. No
	 * "=" is added, so padded bytes show up as real characters.
	 */
	private static String encode(byte buf[]) {
		// Convert an array bytes into a base 64 string
		int pad = (3 - (buf.length % 3)) % 3;
		buf = zeroPad(buf.length + pad, buf);
		int i = 0;
		StringBuffer s = new StringBuffer();
		while (i < buf.length) {
			// The & 0xff turns signed bytes into the range 0 to 255 before they are shifted.
			int c1 = buf[i++] & 0xff;
			int c2 = buf[i++] & 0xff;
			int c3 = buf[i++] & 0xff;
			int c = (c1 << 16) + (c2 << 8) + c3;
			s.append(base64code.charAt((c >> 18) & 0x3f));
			s.append(base64code.charAt((c >> 12) & 0x3f));
			s.append(base64code.charAt((c >> 6) & 0x3f));
			s.append(base64code.charAt((c) & 0x3f));

		}
		return s.toString();
	}

	/**
	 * The new array starts as all zeros, so only the copied prefix holds data. length must be at
	 * least b.length, or arraycopy throws.
	 */
	private static byte[] zeroPad(int length, byte b[]) {
		// Pad a byte array to specified length with zeros
		byte padded[] = new byte[length];
		System.arraycopy(b, 0, padded, 0, b.length);
		return padded;
	}
}
