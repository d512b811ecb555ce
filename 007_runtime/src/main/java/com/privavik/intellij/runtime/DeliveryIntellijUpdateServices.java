package com.privavik.intellij.runtime;

import com.privavik.intellij.runtime.internal.SortedProperties;
import com.privavik.intellij.runtime.internal.SystemIDService;
import com.privavik.intellij.runtime.net.HttpMethod;
import com.privavik.intellij.runtime.net.IDeliveryTransport;
import com.privavik.intellij.runtime.net.JRETransport;
import com.privavik.intellij.runtime.net.TransportRequest;
import com.privavik.intellij.runtime.net.TransportResponse;
import com.privavik.intellij.runtime.sync.AvailableUpdates;
import com.privavik.intellij.runtime.sync.ConnectivityCheck;
import com.privavik.intellij.runtime.sync.SyncPackageWorkJob;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.w3c.dom.Document;

/**
 * The package services of the plug-in. The delivery package's metadata stands in the plug-in's
 * folder (plugins/sdc-runtime of the IDE home, where the server's IDE patches put it): as
 * installed in resources/ (CURRENT), as last received from the server in latest/ (LATEST). The
 * plug-in's settings are sdc.runtime.properties in its default configuration folder. The server
 * is reached at the IDE's update feed, idea.updates.url, which the package's bin/idea.properties
 * sets to the server's feed of the package and version.
 */
public class DeliveryIntellijUpdateServices {

	private static final DeliveryIntellijUpdateServices instance = new DeliveryIntellijUpdateServices();

	private static final String UPDATES_URL_PROPERTY = "idea.updates.url";
	private static final String APPLIED_CONFIGURATION = "workspace.configuration.applied";
	private static final long SYNC_TIMEOUT = 3 * 60 * 1000;

	private final IDeliveryTransport transport = new JRETransport();

	public static DeliveryIntellijUpdateServices getInstance() {
		return instance;
	}

	public IDeliveryTransport getTransport() {
		return transport;
	}

	/**
	 * The plug-in's folder: com.privavik.package.plugin.dir when set (to debug), else
	 * plugins/sdc-runtime of the IDE home.
	 */
	private File getPluginDirectory() {
		String debugDirectory = System.getProperty(DeliveryIntellijRuntimeConstants.DEBUG_PACKAGE_PLUGIN_DIR);
		return debugDirectory != null ? new File(debugDirectory) : new File(PathManager.getHomePath(), "plugins/sdc-runtime");
	}

	public File getPuginResourcesDirectory() {
		return new File(getPluginDirectory(), "resources");
	}

	public File getResourceDirectory(ConfigurationVersion version) {
		return version == ConfigurationVersion.CURRENT ? getPuginResourcesDirectory() : new File(getPluginDirectory(), "latest");
	}

	/**
	 * The package of the version's metadata.xml; null when there is none or it can't be read.
	 */
	public BundledDeliveryPackage getDeliveryPackage(ConfigurationVersion version) {
		File metadata = new File(getResourceDirectory(version), "metadata.xml");
		if (!metadata.isFile()) {
			return null;
		}
		try (InputStream in = new BufferedInputStream(new FileInputStream(metadata))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return BundledDeliveryPackage.fromXML(factory.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to read package metadata " + metadata, e);
			return null;
		}
	}

	/**
	 * The workspace configuration the package carries for this system: the file of its first
	 * preferences task, in the version's folder; null without one.
	 */
	public File getSettingsFile(BundledDeliveryPackage deliveryPackage, ConfigurationVersion version) {
		if (deliveryPackage == null || deliveryPackage.getTasks() == null) {
			return null;
		}
		String os = SystemInfo.isWindows ? "win32" : SystemInfo.isMac ? "macosx" : "linux";
		for (BundledDeliveryPackageWorkspaceTask task : deliveryPackage.getTasks(os)) {
			if (task.getTaskType() == BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.PREFERENCES) {
				return new File(getResourceDirectory(version), task.getStorageAlias());
			}
		}
		return null;
	}

	/**
	 * Whether the settings file is there and not yet applied.
	 */
	public boolean canApplyConfiguration(File settingsFile, BundledDeliveryPackage deliveryPackage) {
		if (deliveryPackage == null || settingsFile == null || !settingsFile.isFile()) {
			return false;
		}
		Properties properties = readPropertiesConfigFile();
		try {
			return properties == null || !checksum(settingsFile).equals(properties.getProperty(APPLIED_CONFIGURATION));
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to read " + settingsFile, e);
			return false;
		}
	}

	public void updateAppliedConfigurationPreference(File settingsFile) throws IOException {
		updatePreference(APPLIED_CONFIGURATION, checksum(settingsFile));
	}

	/**
	 * Brings the package's latest metadata from the server into the LATEST folder, then asks the
	 * IDE's update feed whether it offers a newer build (a build with a patch from this one).
	 * Updates are available when it does or when the server sent metadata other than the installed.
	 */
	public AvailableUpdates checkForUpdates(IProgressMonitor monitor) throws Exception {
		String updatesURL = System.getProperty(UPDATES_URL_PROPERTY);
		if (updatesURL == null) {
			throw new IllegalStateException("No update feed: " + UPDATES_URL_PROPERTY + " is not set");
		}
		URI updatesURI = URIUtil.fromString(updatesURL);
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		BundledDeliveryPackage current = getDeliveryPackage(ConfigurationVersion.CURRENT);

		SyncPackageWorkJob sync = new SyncPackageWorkJob(updatesURI);
		ConnectivityCheck check = new ConnectivityCheck();
		check.addWork(sync);
		try {
			check.checkConnectivity(SYNC_TIMEOUT, sync, progress.newChild(1));
		} catch (TimeoutException e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Package metadata not received in time from " + updatesURI);
		}
		if (check.getStatus(sync) != null && !check.getStatus(sync).isOK()) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, check.getStatus(sync).getMessage());
		}
		boolean requiresAuthentication = sync.getSyncResponse() != null && sync.getSyncResponse().isAuthenticationRequired();

		TransportRequest request = new TransportRequest();
		request.setUri(updatesURI);
		request.setMethod(HttpMethod.GET);
		request.setConnectTimeout(30 * 1000);
		request.setReadTimeout(120 * 1000);
		TransportResponse response = getTransport().execute(request, progress.newChild(1));
		boolean serverAvailable = false;
		boolean softwareChanges = false;
		try {
			serverAvailable = response.getStatus().isOK() && response.getResponseCode() == 200;
			if (serverAvailable) {
				InputStream in = response.getInputStream();
				if ("true".equals(response.getHeader("GZIP-Compressed"))) {
					in = new GZIPInputStream(in);
				}
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document feed = factory.newDocumentBuilder().parse(in);
				softwareChanges = feed.getElementsByTagName("patch").getLength() > 0;
			}
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.INFO, "Update feed " + updatesURI + " not read", e);
			serverAvailable = false;
		} finally {
			response.close();
		}

		BundledDeliveryPackage latest = getDeliveryPackage(ConfigurationVersion.LATEST);
		if (!softwareChanges && (latest == null || checksum(new File(getResourceDirectory(ConfigurationVersion.LATEST), "metadata.xml"))
				.equals(checksum(new File(getResourceDirectory(ConfigurationVersion.CURRENT), "metadata.xml"))))) {
			return AvailableUpdates.createNoUpdates(current, current, requiresAuthentication, serverAvailable);
		}
		return new AvailableUpdates(current, latest == null ? current : latest, softwareChanges, false,
				requiresAuthentication, serverAvailable);
	}

	/**
	 * The plug-in's settings; null while it has none.
	 */
	public Properties readPropertiesConfigFile() {
		File file = getConfigFile();
		if (!file.isFile()) {
			return null;
		}
		SortedProperties properties = new SortedProperties();
		try {
			properties.load(file);
			return properties;
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to read " + file, e);
			return null;
		}
	}

	private File getConfigFile() {
		return new File(PathManager.getDefaultConfigPathFor(DeliveryIntellijRuntimeConstants.PLUGIN_ID),
				DeliveryIntellijRuntimeConstants.CONFIG_FILE);
	}

	private synchronized void updatePreference(String... keysAndValues) {
		File file = getConfigFile();
		Properties properties = readPropertiesConfigFile();
		SortedProperties updated = new SortedProperties();
		if (properties != null) {
			updated.putAll(properties);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			updated.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try {
			file.getParentFile().mkdirs();
			// written aside and moved in place, so that a job reading the settings meanwhile sees
			// them whole
			File written = new File(file.getPath() + ".new");
			updated.save(written, null);
			Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to write " + file, e);
		}
	}

	private void updatePackagePreference(BundledDeliveryPackage deliveryPackage, String pattern) {
		if (deliveryPackage != null) {
			updatePreference(MessageFormat.format(pattern, deliveryPackage.getGUID()), String.valueOf(System.currentTimeMillis()));
		}
	}

	public void updateLastUpdateAttemptPreference(BundledDeliveryPackage deliveryPackage) {
		updatePackagePreference(deliveryPackage, "{0}.last.update.attempt");
	}

	public void updateLastSuccessfulUpdateCheckPreference(BundledDeliveryPackage deliveryPackage) {
		updatePackagePreference(deliveryPackage, "{0}.last.update.success");
	}

	public void updateLastServerUnavailableNotificationPreference(BundledDeliveryPackage deliveryPackage) {
		updatePackagePreference(deliveryPackage, "{0}.last.server.offline");
	}

	/**
	 * Records a notification as shown: shown, when, and how many times.
	 */
	public void updateLastShownNotificationPreference(BundledDeliveryPackage deliveryPackage,
			BundledDeliveryPackageNotification notification) {
		String guid = deliveryPackage.getGUID();
		String id = String.valueOf(notification.getId());
		String countKey = MessageFormat.format(DeliveryIntellijRuntimeConstants.NOTIFICATION_DISPLAY_COUNT_PATTERN, guid, id);
		Properties properties = readPropertiesConfigFile();
		int count = properties != null && properties.containsKey(countKey) ? Integer.parseInt(properties.getProperty(countKey)) : 0;
		updatePreference(MessageFormat.format(DeliveryIntellijRuntimeConstants.NOTIFICATION_NAME_PATTERN, guid, id), "true",
				MessageFormat.format(DeliveryIntellijRuntimeConstants.NOTIFICATION_LAST_DISPLAY_PATTERN, guid, id),
				String.valueOf(System.currentTimeMillis()), countKey, String.valueOf(count + 1));
	}

	/**
	 * Adds the checksum of every file below the folder, by its path relative to the folder.
	 */
	public void findFiles(File directory, Map<String, String> checksums) throws IOException {
		findFiles(directory, "", checksums);
	}

	private void findFiles(File directory, String prefix, Map<String, String> checksums) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				findFiles(file, prefix + file.getName() + "/", checksums);
			} else {
				checksums.put(prefix + file.getName(), checksum(file));
			}
		}
	}

	/**
	 * The hex MD5 of the file, the checksum the server gives the package's files.
	 */
	private String checksum(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				digest.update(buffer, 0, read);
			}
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system this package runs on, one "name=value" line each.
	 */
	public void encodeSystemDetails(PrintWriter writer) {
		SystemIDService system = SystemIDService.getInstance();
		writer.println("system-id=" + system.getSystemID());
		writer.println("host=" + system.getHost());
		writer.println("client-ip=" + system.getClientIP());
		writer.println("user=" + system.getUsername());
		writer.println("os=" + SystemInfo.OS_NAME);
	}

	/**
	 * The package this runtime runs, one "name=value" line each.
	 */
	public void addPackageMetrics(PrintWriter writer) {
		BundledDeliveryPackage current = getDeliveryPackage(ConfigurationVersion.CURRENT);
		if (current != null) {
			writer.println("guid=" + current.getGUID());
			writer.println("package.version=" + current.getPackageVersion());
		}
	}

	public void copy(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
