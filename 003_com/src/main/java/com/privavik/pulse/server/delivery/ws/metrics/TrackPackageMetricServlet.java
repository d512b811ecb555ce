/*
 * Accepts a POSTed UTF-8 body, read line by line, made of system properties followed by
 * marker-delimited sections of entity references. doPost sorts the parsed entities into five sets
 * by section and works out the caller's external address from forwarding headers or the socket. It
 * then queues a LogMetricWork holding all of this on LazyDatabaseWriteService. When
 * LogMetricWork.doWork is called with an EntityManager, it records the machine first and then logs
 * ticks for each non-empty set, using a scope read from the "metric-scope" property.
 */
package com.privavik.pulse.server.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTypeScope;
import com.privavik.pulse.server.delivery.ws.common.ILazyDatabaseWriteWork;
import com.privavik.pulse.server.delivery.ws.common.LazyDatabaseWriteService;
import com.privavik.pulse.server.delivery.ws.portal.GetPackageServlet;
import com.privavik.pulse2.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("restriction")
public class TrackPackageMetricServlet extends HttpServlet {

	private static final long serialVersionUID = 4520975410006331747L;
	/**
	 * createEntity searches for this prefix anywhere in a line, so any text before it is ignored.
	 */
	private static final String METRIC_ENTITY_PREFIX = "metric-entity=";
	
	/**
	 * A marker switches sections only when it matches the whole line exactly, case included;
	 * markers may come in any order and repeat, and every other line is parsed under the section
	 * in force.
	 */
	private static final String START_INSTALL = "[STARTINSTALL]";
	private static final String START_UNINSTALL = "[STARTUNINSTALL]";
	private static final String START_UPGRADE = "[STARTUPGRADE]";
	private static final String START_DOWNLOAD_START = "[STARTDOWNLOADSTART]";
	private static final String START_DOWNLOAD_COMPLETE = "[STARTDOWNLOADCOMPLETE]";
	
	/**
	 * Reading starts in SYSTEM_PROPS, so every line before the first marker is treated as a
	 * property.
	 */
	private enum ProcessingMode {
		SYSTEM_PROPS,
		INSTALL,
		UNINSTALL,
		UPGRADE,
		DOWNLOAD_START, DOWNLOAD_COMPLETE
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// These collections are only filled here and then handed to LogMetricWork; doPost does not
		// touch them after addWork.
		final Map<String, String> systemProps = new HashMap<String, String>();
		final Set<MetricEntity> installs = new HashSet<MetricEntity>();
		final Set<MetricEntity> uninstalls = new HashSet<MetricEntity>();
		final Set<MetricEntity> upgrades = new HashSet<MetricEntity>();
		final Set<MetricEntity> downloadStarts = new HashSet<MetricEntity>();
		final Set<MetricEntity> downloadCompletes = new HashSet<MetricEntity>();
		
		// The stream is of the following format: 
		// <system-property name>=<property value>\n ... [STARTINSTALL]\n metric-entity=<type>,<id> ... [STARTUNINSTALL]\n metric-entity=<type>,<id>
		
		ProcessingMode processingMode = ProcessingMode.SYSTEM_PROPS;
		// readLine drops the line terminator, so both "\n" and "\r\n" endings leave a marker line
		// equal to its constant.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
		String line;
		while ((line = bufferedReader.readLine()) != null) {
				if (START_INSTALL.equals(line)) {
					processingMode = ProcessingMode.INSTALL;
					continue;
				}
				if (START_UNINSTALL.equals(line)) {
					processingMode = ProcessingMode.UNINSTALL;
					continue;
				}
				
				if (START_UPGRADE.equals(line)) {
					processingMode = ProcessingMode.UPGRADE;
					continue;
				}
				
				if (START_DOWNLOAD_START.equals(line)) {
					processingMode = ProcessingMode.DOWNLOAD_START;
					continue;
				}
				
				if (START_DOWNLOAD_COMPLETE.equals(line)) {
					processingMode = ProcessingMode.DOWNLOAD_COMPLETE;
					continue;
				}
				
				MetricEntity entity;
				int idx;
				switch (processingMode) {
				case SYSTEM_PROPS:
					// The line is split at the first '=', so values may contain '=': "a=b=c" gives
					// key "a" and value "b=c". Lines without '=' are dropped, and a repeated key
					// keeps its last value.
					idx = line.indexOf("=");
					if (idx > -1) {
						systemProps.put(line.substring(0, idx), line.substring(idx +1));
					}
					break;
				case INSTALL:
					// Lines createEntity cannot parse come back null and are skipped; the same
					// holds in every entity section below.
					entity = createEntity(line);
					if (entity != null) {
						installs.add(entity);
					}
					break;
				case UNINSTALL:
					entity = createEntity(line);
					if (entity != null) {
						uninstalls.add(entity);
					}
					break;
				case UPGRADE:
					entity = createEntity(line);
					if (entity != null) {
						upgrades.add(entity);
					}
					break;
				case DOWNLOAD_START:
					entity = createEntity(line);
					if (entity != null) {
						downloadStarts.add(entity);
					}
					break;
				case DOWNLOAD_COMPLETE:
					entity = createEntity(line);
					if (entity != null) {
						downloadCompletes.add(entity);
					}
					break;
				}
		}
				
		// schedule the update of the METRICS
		MetricsTrackerService tracker = MetricsTrackerService.getInstance();
		
		// The map is passed to decodeSystemProperties before any value is read from it below.
		GetPackageServlet.decodeSystemProperties(systemProps);
		
		String clientIP = systemProps.get("system-client-ip");
		String hostIP = systemProps.get("system-host");
		String externalIP;
		// "userid" wins over "system-username"; if both are absent, username is null.
		String username = systemProps.get("userid") != null ? systemProps.get("userid") : systemProps.get("system-username");
		
		// Sources are tried in order: "x-forwarded-for", then "X_FORWARDED_FOR", then the remote
		// address. A header value is used whole, so a comma-separated proxy chain is stored as one
		// string.
		externalIP = req.getHeader("x-forwarded-for"); //some proxy systems do this
		if (StringUtil.isNullOrEmpty(externalIP)) {
			externalIP = req.getHeader("X_FORWARDED_FOR"); //some other proxy systems do this
			
			if (StringUtil.isNullOrEmpty(externalIP)) {
				externalIP = req.getRemoteAddr();
			}
		}
		
		final String fExternalIP = externalIP;
		final String host = hostIP;
		
		LazyDatabaseWriteService service = LazyDatabaseWriteService.getInstance();
		// Nothing is written to the response; the database writes happen only when the queued
		// work's doWork runs.
		service.addWork(new LogMetricWork(host, fExternalIP, installs, tracker, systemProps, uninstalls, clientIP, upgrades, username, downloadStarts, downloadCompletes));
	}

	/**
	 * Returns null when the prefix is missing, when the text after it does not split into exactly
	 * two comma parts ("X,1,2" has three, and "X," has one because split drops trailing empties),
	 * or when the first part is not a GlobalMetricsEntityType constant name (valueOf throws and
	 * the catch returns null).
	 */
	private MetricEntity createEntity(String id) {
		int idx = id.indexOf(METRIC_ENTITY_PREFIX);
		if (idx > -1) {
			String[] parts = id.substring(idx + METRIC_ENTITY_PREFIX.length()).split(",");
			if (parts.length != 2) {
				return null;
			}
			try {
				MetricEntity entity = new MetricEntity();
				entity.setType(GlobalMetricsEntityType.valueOf(parts[0]));
				entity.setId(parts[1]);
				return entity;
			} catch (Exception ex) {
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Carries everything doPost gathered into the deferred write; scheduledAt is fixed when the
	 * work is built.
	 */
	protected final class LogMetricWork implements ILazyDatabaseWriteWork {

		private final String host;
		private final String fExternalIP;
		private final Set<MetricEntity> installs;
		private final MetricsTrackerService tracker;
		private final Map<String, String> systemProps;
		private final Set<MetricEntity> uninstalls;
		private final String clientIP;
		private final Set<MetricEntity> upgrades;
		private final String username;
		private final Set<MetricEntity> downloadStarts;
		private final Set<MetricEntity> downloadCompletes;
		private long scheduledAt;

		protected LogMetricWork(String host, String fExternalIP,
				Set<MetricEntity> installs, MetricsTrackerService tracker,
				Map<String, String> systemProps, Set<MetricEntity> uninstalls,
				String clientIP, Set<MetricEntity> upgrades, String username,
				Set<MetricEntity> downloadStarts,
				Set<MetricEntity> downloadCompletes) {
			this.host = host;
			this.fExternalIP = fExternalIP;
			this.installs = installs;
			this.tracker = tracker;
			this.systemProps = systemProps;
			this.uninstalls = uninstalls;
			this.clientIP = clientIP;
			this.upgrades = upgrades;
			this.username = username;
			this.downloadStarts = downloadStarts;
			this.downloadCompletes = downloadCompletes;
			this.scheduledAt = System.currentTimeMillis();
		}

		@Override
		public long getScheduledAt() {
			return scheduledAt;
		}

		@Override
		public boolean isCollapsable() {
			// Because this returns false and acceptOtherWork also returns false, each POST is
			// written as its own unit of work.
			return false;
		}

		@Override
		public boolean acceptOtherWork(ILazyDatabaseWriteWork work) {
			return false;
		}

		@Override
		public void doWork(EntityManager em) {
			// The machine is logged first because its id ties together every tick logged below.
			final int machineId = tracker.logMachine(em, fExternalIP, clientIP,
					host, username);

			PersistentMetricTypeScope scope;
			// A missing key, or a value that is not a constant name (valueOf throws), falls back
			// to FROM_PACKAGE_RUNTIME.
			if (systemProps.containsKey("metric-scope")) {
				try {
					scope = PersistentMetricTypeScope.valueOf(systemProps
							.get("metric-scope"));
				} catch (Exception ex) {
					scope = PersistentMetricTypeScope.FROM_PACKAGE_RUNTIME;
				}
			} else {
				scope = PersistentMetricTypeScope.FROM_PACKAGE_RUNTIME;
			}

			// Installs and upgrades are also counted as USAGE ticks, while uninstalls and
			// downloads are not; empty sets make no call.
			if (!installs.isEmpty()) {
				tracker.logTick(em, machineId, installs,
						PersistentMetricType.INSTALL, scope);
				tracker.logTick(em, machineId, installs,
						PersistentMetricType.USAGE, scope);
			}
			if (!uninstalls.isEmpty()) {
				tracker.logTick(em, machineId, uninstalls,
						PersistentMetricType.UNINSTALL, scope);
			}
			if (!upgrades.isEmpty()) {
				tracker.logTick(em, machineId, upgrades,
						PersistentMetricType.UPGRADE, scope);
				tracker.logTick(em, machineId, upgrades,
						PersistentMetricType.USAGE, scope);
			}
			if (!downloadStarts.isEmpty()) {
				tracker.logTick(em, machineId, downloadStarts,
						PersistentMetricType.DOWNLOAD_START, scope);
			}
			if (!downloadCompletes.isEmpty()) {
				tracker.logTick(em, machineId, downloadCompletes,
						PersistentMetricType.DOWNLOAD_COMPLETE, scope);
			}
		}

	}

}
