package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

/**
 * The server's licenses and revoked license machines, read from the data directory.
 * <p>
 * Licenses are read from the secure copies an added license pack leaves in
 * system-config/private/licenses/&lt;id&gt;.secure.license (XOR-encoded signed jars holding
 * license.xml and extra files), never from the plain system-config/licenses copies published to
 * clients. Revoked machines are kept in metrics/revoked-licenses.xml. Both are read again on every
 * call, so a change on disk is seen at once.
 */
public class LicensesServices {

	private static final String DATA_DIR_PROPERTY = "com.privavik.pulse.server.delivery.data.dir";

	private static LicensesServices instance;

	/**
	 * Collects one secure license: license.xml becomes the license, every other entry an extra
	 * file given through the LicenseExtraFiles decorator. An unreadable license.xml leaves the
	 * license null.
	 */
	public class LicenseListener implements IJarEntryListener {

		private License license;
		private Map<String, byte[]> extraFiles = new HashMap<String, byte[]>();

		@Override
		public void accept(JarEntry entry, InputStream in) {
			try {
				if ("license.xml".equals(entry.getName()))
					license = DeliveryMarshaller.getInstance().unmarshalFromInputStream(License.class, in, true);
				else
					extraFiles.put(entry.getName(), in.readAllBytes());
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to read license entry " + entry.getName(), e);
			}
		}

		public License getLicense() {
			if (license != null)
				license.getDecorator(LicenseExtraFiles.class, extraFiles);
			return license;
		}
	}

	private LicensesServices() {
	}

	public static synchronized LicensesServices getInstance() {
		if (instance == null)
			instance = new LicensesServices();
		return instance;
	}

	private static File getDataDirectory() {
		return new File(System.getProperty(DATA_DIR_PROPERTY));
	}

	public static File getRevokedMachinesFile() {
		return new File(getDataDirectory(), "metrics/revoked-licenses.xml");
	}

	/**
	 * Reads a secure jar (a license pack, or one secure license of it): the stream is XOR-decoded,
	 * and each entry outside META-INF is read whole, checked to be signed and handed to the
	 * listener. The stream is closed afterwards.
	 */
	public void secureRead(InputStream in, IJarEntryListener listener) throws IOException {
		try {
			JarInputStream jarIn = new JarInputStream(new XORInputStream(in), true);
			try {
				JarEntry entry;
				while ((entry = jarIn.getNextJarEntry()) != null) {
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
						continue;
					// The signers are known only once the entry has been read to its end.
					byte[] bytes = jarIn.readAllBytes();
					if (entry.getCodeSigners() == null)
						throw new SecurityException("Entry [" + entry.getName() + "] is not signed");
					listener.accept(entry, new ByteArrayInputStream(bytes));
				}
			} finally {
				jarIn.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Every readable license of the server, ordered by id. A secure license that cannot be read is
	 * logged and left out.
	 */
	public Set<License> getAllLicenses() {
		Set<License> licenses = new TreeSet<License>();
		File[] files = new File(getDataDirectory(), "system-config/private/licenses").listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".secure.license");
			}
		});
		if (files == null)
			return licenses;
		for (File file : files) {
			LicenseListener listener = new LicenseListener();
			try {
				secureRead(new FileInputStream(file), listener);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to read license " + file.getName(), e);
				continue;
			}
			if (listener.getLicense() != null)
				licenses.add(listener.getLicense());
		}
		return licenses;
	}

	/**
	 * The licenses holding a server enablement, expired ones included.
	 */
	public Set<License> getServerLicenses() {
		Set<License> serverLicenses = new TreeSet<License>();
		for (License license : getAllLicenses()) {
			if (license.getEnablements() == null)
				continue;
			for (LicenseEnablement enablement : license.getEnablements()) {
				if (enablement instanceof LicenseServerEnablement) {
					serverLicenses.add(license);
					break;
				}
			}
		}
		return serverLicenses;
	}

	/**
	 * The licenses whose parameter name has exactly the given value.
	 */
	public Set<License> getFilteredLicenses(String name, String value) {
		Set<License> filtered = new TreeSet<License>();
		for (License license : getAllLicenses()) {
			if (value.equals(license.getParameter(name)))
				filtered.add(license);
		}
		return filtered;
	}

	/**
	 * Returns null when no machine was ever revoked (no revoked-licenses.xml).
	 */
	public RevokedLicenses getRevokedLicenses() throws DeliverySerializationException {
		File file = getRevokedMachinesFile();
		if (!file.isFile())
			return null;
		return DeliveryMarshaller.getInstance().unmarshalFromFile(RevokedLicenses.class, file, false);
	}

	/**
	 * Returns null when the group has no revoked machines entry.
	 */
	public RevokedLicense getRevokedLicenseForGroup(String licenseGroup) throws DeliverySerializationException {
		RevokedLicenses revokedLicenses = getRevokedLicenses();
		if (revokedLicenses == null || !revokedLicenses.hasRevokedLicenses())
			return null;
		for (RevokedLicense revokedLicense : revokedLicenses.getRevokedLicenses()) {
			if (revokedLicense.getLicenseGroup().equals(licenseGroup))
				return revokedLicense;
		}
		return null;
	}

	/**
	 * A machine revoked for the group stays revoked until it reappears.
	 */
	public boolean isLicenseRevoked(int machineId, String licenseGroup) throws DeliverySerializationException {
		RevokedLicense revokedLicense = getRevokedLicenseForGroup(licenseGroup);
		return revokedLicense != null && revokedLicense.getRevokedMachinesIDs(false).contains(machineId);
	}
}
