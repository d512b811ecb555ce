/*
 * Tests LicensesServices against a temporary data directory, which is set through the system
 * property the service reads and restored after each test. One test expects a secure read to be
 * refused, since XORInputStream throws on opening, and expects a secure license file on disk to be
 * left out of every license set. The other writes a revoked-licenses.xml and checks revocation by
 * group and by machine.
 */
package com.privavik.pulse.server.delivery.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.license.RevokedLicense;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenseMachine;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensesServicesTest {

	/**
	 * This must match the property LicensesServices takes its data directory from.
	 */
	private static final String DATA_DIR = "com.privavik.pulse.server.delivery.data.dir";

	@TempDir
	File data;

	private String previousDataDir;

	@BeforeEach
	void useDataDir() {
		// The previous value is kept so it can be put back afterwards, or the property cleared
		// when it was unset.
		previousDataDir = System.getProperty(DATA_DIR);
		System.setProperty(DATA_DIR, data.getAbsolutePath());
	}

	@AfterEach
	void restoreDataDir() {
		if (previousDataDir == null)
			System.clearProperty(DATA_DIR);
		else
			System.setProperty(DATA_DIR, previousDataDir);
	}

	@Test
	void licencePacksAndSecureLicensesAreRefusedAsUnreadableWithoutTheKey() throws Exception {
		LicensesServices services = LicensesServices.getInstance();
		// The XORInputStream constructor throws before any jar entry is read, so the bytes given
		// are never looked at.
		IOException refused = assertThrows(IOException.class, () -> services.secureRead(
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }), services.new LicenseListener()));
		assertTrue(refused.getMessage().contains("key is not available"));

		File secureLicense = new File(data, "system-config/private/licenses/server-host-1305.secure.license");
		secureLicense.getParentFile().mkdirs();
		Files.write(secureLicense.toPath(), new byte[] { 1, 2, 3 });
		// getAllLicenses logs the unreadable file and skips it, so the result is an empty set
		// rather than an exception; getServerLicenses filters that same set.
		assertTrue(services.getAllLicenses().isEmpty());
		assertTrue(services.getServerLicenses().isEmpty());
	}

	@Test
	void aMachineIsRevokedOnlyInItsGroupAndUntilItReappears() throws Exception {
		LicensesServices services = LicensesServices.getInstance();
		// With no revoked-licenses.xml yet, the result is null and no machine counts as revoked.
		assertNull(services.getRevokedLicenses());
		assertFalse(services.isLicenseRevoked(1, "MyEclipse"));

		RevokedLicense group = new RevokedLicense();
		group.setLicenseGroup("MyEclipse");
		// Machine 1 has no reappearance, while machine 2 reappeared at 5.
		group.setRevokedMachines(new TreeSet<RevokedLicenseMachine>(List.of(machine(1, null), machine(2, 5L))));
		RevokedLicenses revoked = new RevokedLicenses();
		revoked.setRevokedLicenses(List.of(group));
		DeliveryMarshaller.getInstance().marshalToFile(revoked, LicensesServices.getRevokedMachinesFile());

		assertEquals("MyEclipse", services.getRevokedLicenseForGroup("MyEclipse").getLicenseGroup());
		assertNull(services.getRevokedLicenseForGroup("SDC Eclipse License"));
		assertTrue(services.isLicenseRevoked(1, "MyEclipse"));
		// Machine 2 is expected not to count as revoked because it reappeared.
		assertFalse(services.isLicenseRevoked(2, "MyEclipse"));
		// Revocation is looked up per group, so machine 1 is not revoked under another group.
		assertFalse(services.isLicenseRevoked(1, "SDC Eclipse License"));
	}

	private static RevokedLicenseMachine machine(int id, Long reappeared) {
		RevokedLicenseMachine machine = new RevokedLicenseMachine();
		machine.setMachineId(id);
		machine.setReappeared(reappeared);
		return machine;
	}
}
