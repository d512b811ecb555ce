package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The client's own settings, kept in pulse2.properties in the client's configuration directory.
 */
public class PulseClientProperties {

	public static final String FILE_NAME = "pulse2.properties";

	private PulseClientProperties() {
	}

	/**
	 * The value stored under key, null when there is none or the client paths are not set.
	 */
	public static synchronized String getProperty(String key) {
		return load().getProperty(key);
	}

	/**
	 * Stores value under key (a null value removes it) and writes the file at once.
	 */
	public static synchronized void setProperty(String key, String value) throws IOException {
		Properties properties = load();
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Pulse client properties");
		}
	}

	private static Properties load() {
		Properties properties = new SortedProperties();
		if (!PulseClientPaths.isInitialized())
			return properties;
		File file = getFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to read " + file, e);
			}
		}
		return properties;
	}

	private static File getFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), FILE_NAME);
	}
}
