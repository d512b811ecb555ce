package com.privavik.pulse.server.delivery.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The state the server keeps apart from its data files: the last server sequence number, which the
 * data files' own sequence is checked against (SequenceControlHelper). It is kept in this
 * bundle's data area in the server's configuration, so restoring older data files does not
 * restore it.
 */
public class DeliveryServerApplicationControl {

	private static final DeliveryServerApplicationControl instance = new DeliveryServerApplicationControl();

	public static DeliveryServerApplicationControl getInstance() {
		return instance;
	}

	/**
	 * Null when no sequence number was set yet, or when it cannot be read.
	 */
	public synchronized Long getLastServerSequenceNumber() {
		File file = getSequenceFile();
		if (file == null || !file.isFile()) {
			return null;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return Long.valueOf(reader.readLine());
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	public synchronized void setLastServerSequenceNumber(Long sequenceNumber) throws IOException {
		File file = getSequenceFile();
		if (file == null) {
			throw new IOException("No data area for the server sequence number");
		}
		try (Writer writer = new FileWriter(file)) {
			writer.write(sequenceNumber.toString());
		}
	}

	private File getSequenceFile() {
		Bundle bundle = FrameworkUtil.getBundle(DeliveryServerApplicationControl.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		return context == null ? null : context.getDataFile("server.sequence");
	}
}
