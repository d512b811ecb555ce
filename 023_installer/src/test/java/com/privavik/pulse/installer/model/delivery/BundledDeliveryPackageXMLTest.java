/*
 * Builds package metadata in memory, writes it into the root element of a new DOM document, and
 * reads it back from that same element with no text parsing in between. The third test checks how
 * the web mapping is built from an updates URI that has no port.
 */
package com.privavik.pulse.installer.model.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The package metadata written with toXML reads back with fromXML, including its notifications,
 * shortcut and security settings.
 */
class BundledDeliveryPackageXMLTest {

	@Test
	void metadataRoundTrips() throws Exception {
		BundledDeliveryPackage written = new BundledDeliveryPackage();
		written.setGUID("pkg");
		written.setTitle("Package");
		written.setAuthenticationLevel(BundledDeliveryAuthenticationLevel.AUTHENTICIATED);
		BundledDeliveryPackageNotification notification = new BundledDeliveryPackageNotification();
		notification.setId(7);
		notification.setMessage("New release\nof the package");
		notification.setSeverity(BundledDeliveryPackageNotificationSeverity.WARNING);
		// Only validUntil is set, so show-after is written as 0 and delayed-display as false.
		notification.setValidUntil(2000);
		notification.setImage(new BundledSizedImage(BundledImageSize.SIZE_48x48, "images/n.png", "abc"));
		written.setNotifications(new TreeSet<BundledDeliveryPackageNotification>(Arrays.asList(notification)));
		BundledDeliveryPackageShortcut shortcut = new BundledDeliveryPackageShortcut();
		shortcut.setShortcutTitle("Package");
		shortcut.setLinuxPng("icon.png");
		written.setShortcuts(shortcut);
		BundledDeliveryPackageSecurity security = new BundledDeliveryPackageSecurity();
		security.setUpdateApplicationDelay(-1);
		security.setEndUserDropins(true);
		security.setFrequency(BundledDeliveryUpdateCheckFrequency.WEEKLY);
		written.setSecurity(security);

		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("package");
		document.appendChild(root);
		written.toXML(root);
		BundledDeliveryPackage read = BundledDeliveryPackage.fromXML(root);

		assertSame(BundledDeliveryAuthenticationLevel.AUTHENTICIATED, read.getAuthenticationLevel());
		assertTrue(read.getAuthenticationLevel().requiresLogin());
		BundledDeliveryPackageNotification readNotification = read.getNotifications().first();
		// Notification equality compares only ids, so the assertions below check the content field
		// by field.
		assertEquals(notification, readNotification);
		assertEquals("New release\nof the package", readNotification.getMessage());
		assertEquals(2000, readNotification.getValidUntil());
		assertEquals("images/n.png", readNotification.getImage().getPath());
		// delayedDisplay was never set; it is written as "false" and read back as false.
		assertFalse(readNotification.isDelayedDisplay());
		assertEquals("Package", read.getShortcuts().getShortcutTitle());
		assertEquals("icon.png", read.getShortcuts().getLinuxPng());
		// The Windows icon was not set, so no ico attribute is written and the field reads back as
		// null.
		assertNull(read.getShortcuts().getWindowsIco());
		// Security equality covers every setting, so this one assertion checks the -1 delay, the
		// dropins flag and the WEEKLY frequency together.
		assertEquals(security, read.getSecurity());
		assertEquals(-1, read.getSecurity().getUpdateApplicabilityDelay());
		// No catalog was set, so none is written and catalogSoftware stays null after reading.
		assertFalse(read.getSecurity().hasSoftwareCatalog());
	}

	@Test
	void adminsOnlyPackageStaysAdminsOnly() throws Exception {
		BundledDeliveryPackage written = new BundledDeliveryPackage();
		written.setGUID("pkg");
		written.setAdminsOnly(true);

		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("package");
		document.appendChild(root);
		written.toXML(root);

		// fromXML must give back ADMINS_ONLY for a package written after setAdminsOnly(true).
		assertSame(BundledDeliveryAuthenticationLevel.ADMINS_ONLY,
				BundledDeliveryPackage.fromXML(root).getAuthenticationLevel());
	}

	@Test
	void webMappingOfUpdatesUriWithoutPort() {
		BundledDeliveryPackageVersion version = new BundledDeliveryPackageVersion();
		version.setCheckForUpdatesURI("http://delivery.example/pkg/site/");

		// The expected result keeps the scheme and host, drops the updates path, and appends
		// "/ws/user" followed by the given path.
		assertEquals("http://delivery.example/ws/user/packages/track",
				version.getWebMappingFor(BundledWSType.WSEND, "/packages/track"));
	}
}
