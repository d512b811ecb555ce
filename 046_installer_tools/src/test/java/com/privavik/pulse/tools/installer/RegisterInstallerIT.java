/*
 * Checks a full register-and-read round trip in one JVM: a running delivery server, a one-target
 * installer definition pointing at it, an in-process build that writes a settings archive, and a
 * read-back of that archive. The read-back takes an RSA public key from one archive entry, uses it
 * to decrypt and unzip another entry, and inspects the resulting XML.
 */
package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.privavik.pulse.common.delivery.installer.build.DeliveryInstallerAuthorizationChecks;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse2.common.util.BlockCipherInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class RegisterInstallerIT {

	/**
	 * The delivery server registers the settings of a build; the installer reads them back with the
	 * key they carry (from the extracted file, as it does), with the content control the server put
	 * in (a trial: it has no licence).
	 */
	@Test
	void theServerRegistersTheInstallerTheInstallerReadsIt(@TempDir Path dir) throws Exception {
		// Closed by try-with-resources only after the read-back, so the server outlives the build
		// that uses its URL.
		try (DeliveryServerProcess server = new DeliveryServerProcess(dir.resolve("data"), Path.of("target/register-installer-it.log"))) {
			Files.writeString(dir.resolve("installer.xml"), """
					<installer-definition>
					  <runtime-settings><pulse-server url="%s"/></runtime-settings>
					  <installer-target name="linux" sequence="install" container="pulse.gui"/>
					</installer-definition>
					""".formatted(server.getURL("/")));
			MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(dir.resolve("installer.xml").toFile());
			File settings = dir.resolve("settings.zip").toFile();
			// Both setters change static state, so the setup and the build run under the
			// SettingsGenerator class monitor, which keeps out other code that locks the same
			// monitor.
			synchronized (SettingsGenerator.class) {
				BuildInstaller.setInstallerAuthorizationChecks(new DeliveryInstallerAuthorizationChecks());
				SettingsGenerator.setExtraContentProvider(null);
				InstallerBuildResult result = BuildInstaller.buildInstallerInProcess(definition, dir.toFile(),
						Collections.singleton("linux"), dir.resolve("out").toFile(), false, settings,
						PackagingStrategy.CREATE_ARCHIVE, new NullProgressMonitor());
				// Only the first result is checked, matching the single requested target; its
				// status text becomes the failure message.
				assertFalse(result.getBuildResults().get(0).getResult().matches(IStatus.ERROR), result.getBuildResults().get(0).getResult().toString());
			}
			try (ZipFile zip = new ZipFile(settings)) {
				// The entry holds gzip-compressed UTF-8 text of two hex numbers joined by a colon.
				String key = new String(new GZIPInputStream(zip.getInputStream(zip.getEntry(SettingsGenerator.CONTENT_CONTROL_KEY))).readAllBytes(), StandardCharsets.UTF_8);
				String[] pieces = key.split(":");
				Cipher cipher = Cipher.getInstance("RSA");
				// The modulus comes first, then the public exponent, both in base 16: "c3:11"
				// would give modulus 195 and exponent 17.
				cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
						new RSAPublicKeySpec(new BigInteger(pieces[0], 16), new BigInteger(pieces[1], 16))));
				// Decryption runs before gunzip, so the entry holds XML that was compressed and
				// then encrypted; the entry is read fully into memory first.
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new GZIPInputStream(
						new BlockCipherInputStream(new ByteArrayInputStream(zip.getInputStream(zip.getEntry("installer.xml")).readAllBytes()), cipher, 2))).getDocumentElement();
				assertEquals("installer-instance", root.getTagName());
				// Takes the first content-control element at any depth under the root.
				Element control = (Element) root.getElementsByTagName("content-control").item(0);
				assertEquals("TRIAL", control.getAttribute("control-type"));
			}
		}
	}
}
