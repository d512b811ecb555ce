/*
 * Writes and reads connection settings as flat properties under the client's configuration
 * directory. Saving turns the library id, server URI, non-proxied hosts and each proxy into keys,
 * and loading reads the same keys back into a ConnectionSettings bound to the caller's library.
 * Every file access goes through file(), which yields null before the client paths are
 * initialized, and through store and load, which log I/O failures instead of throwing, so a save
 * or load never interrupts its caller.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Keeps connection settings between runs in the client's configuration directory:
 * connection-settings.properties (the settings last made active) and known-good-proxies.properties
 * (the proxies that last reached the server). Proxy passwords are not written. Without client
 * paths nothing is kept.
 */
public class ConnectionSettingsSerializer {

	static final String SETTINGS_FILE = "connection-settings.properties";
	static final String PROXIES_FILE = "known-good-proxies.properties";

	/**
	 * Only static methods; no instances are made.
	 */
	private ConnectionSettingsSerializer() {
	}

	/** Writes settings when they are to be kept (isPersistSettings) or force is set. */
	public static void saveConnectionSettings(AbstractConnectionSettings settings, boolean force) {
		// Settings that don't ask to be kept return here unless force overrides;
		// setActiveConnectionSettings passes false, so only persistent settings reach disk.
		if (!force && !settings.isPersistSettings())
			return;
		Properties properties = new SortedProperties();
		properties.setProperty("library", settings.getLibrary().getId());
		if (settings.getServerURI() != null)
			properties.setProperty("server", settings.getServerURI().toString());
		// Hosts are joined with commas, e.g. {a, b} becomes "a,b", and loadConnectionSettings
		// splits on the same comma.
		properties.setProperty("nonproxied", String.join(",", settings.getNonProxiedHosts()));
		putProxies(properties, settings.getProxies());
		store(SETTINGS_FILE, properties);
	}

	/** Writes the proxies that reached the server (all of them when force is set, else only when there are any). */
	public static void saveLastGoodKnownProxies(IProxyData[] proxies, boolean force) {
		if (!force && (proxies == null || proxies.length == 0))
			return;
		Properties properties = new SortedProperties();
		// With force and null proxies an empty set of proxies is written, replacing the earlier
		// file.
		putProxies(properties, proxies == null ? new IProxyData[0] : proxies);
		store(PROXIES_FILE, properties);
	}

	/** The saved settings, or null when there are none. */
	public static AbstractConnectionSettings loadConnectionSettings(CommunicationsLibrary library) {
		// A missing file, missing client paths or a read failure all give null here, which makes
		// CommunicationsServices.initialize fall back to a direct connection.
		Properties properties = load(SETTINGS_FILE);
		if (properties == null)
			return null;
		List<IProxyData> proxies = new ArrayList<IProxyData>();
		// Proxies are read by consecutive index until proxy.i.type is absent: with proxy.0 and
		// proxy.1 saved the loop stops at i = 2, and a gap in the numbering ends it early.
		for (int i = 0; properties.getProperty("proxy." + i + ".type") != null; i++) {
			// The boolean argument is true exactly when a user was saved for this proxy; a missing
			// port becomes -1.
			String user = properties.getProperty("proxy." + i + ".user");
			proxies.add(ProxyDataCompatibility.newProxyData(properties.getProperty("proxy." + i + ".type"), properties.getProperty("proxy." + i + ".host"),
					Integer.parseInt(properties.getProperty("proxy." + i + ".port", "-1")), user != null, user));
		}
		// An empty or absent list becomes null hosts rather than an array holding one empty
		// string, which "".split(",") would give.
		String nonProxied = properties.getProperty("nonproxied", "");
		String server = properties.getProperty("server");
		return new ConnectionSettings(library, proxies.toArray(new IProxyData[proxies.size()]),
				nonProxied.length() == 0 ? null : nonProxied.split(","), server == null ? null : URI.create(server));
	}

	/**
	 * Writes proxy i as proxy.i.type, .host, .port and .user; host and user keys are left out when
	 * null, and the port is written as whatever getPort returns.
	 */
	private static void putProxies(Properties properties, IProxyData[] proxies) {
		for (int i = 0; i < proxies.length; i++) {
			properties.setProperty("proxy." + i + ".type", proxies[i].getType());
			if (proxies[i].getHost() != null)
				properties.setProperty("proxy." + i + ".host", proxies[i].getHost());
			properties.setProperty("proxy." + i + ".port", String.valueOf(proxies[i].getPort()));
			if (proxies[i].getUserId() != null)
				properties.setProperty("proxy." + i + ".user", proxies[i].getUserId());
		}
	}

	private static File file(String name) {
		return PulseClientPaths.isInitialized() ? new File(PulseClientPaths.getInstance().getConfigurationDirectory(), name) : null;
	}

	private static void store(String name, Properties properties) {
		File file = file(name);
		if (file == null)
			return;
		// Creates the configuration directory first so the first save can open the file.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Pulse connection settings");
		} catch (IOException e) {
			// Failures are only logged; the settings stay active in memory.
			Logger.getLogger(ConnectionSettingsSerializer.class.getName()).log(Level.WARNING, "Unable to save " + file, e);
		}
	}

	private static Properties load(String name) {
		File file = file(name);
		if (file == null || !file.isFile())
			return null;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
			return properties;
		} catch (IOException e) {
			Logger.getLogger(ConnectionSettingsSerializer.class.getName()).log(Level.WARNING, "Unable to read " + file, e);
			return null;
		}
	}
}
