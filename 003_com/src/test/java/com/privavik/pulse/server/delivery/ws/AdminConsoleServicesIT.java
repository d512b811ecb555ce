/*
 * Starts one delivery server process shared by every test, signs in an admin client against it,
 * and closes it after all tests. The per-class lifecycle is what lets the non-static start and
 * stop methods fill and release the shared fields. Before launch, start seeds the data directory
 * with an administrator, a catalog folder carrying sync.meta, and an admin console installer with
 * its listing. Each test then drives the server through web service requests or plain GET status
 * checks and inspects files the server writes under dataDir. No test order is set, and signing
 * settings, web mappings and meta area contents stay changed for later tests, so every test must
 * pass in any order.
 */
package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationSeverity;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedFile;
import com.privavik.pulse.common.delivery.model.metavc.UnchangedOnComit;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotificationSeverity;
import com.privavik.pulse.installer.model.delivery.BundledImageSize;
import com.privavik.pulse.installer.model.delivery.BundledSizedImage;
import com.privavik.pulse.server.delivery.ws.admin.AdminServicesIT;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.w3c.dom.Document;

/**
 * The admin console's services, a signing agent's and the clients', through one started server
 * whose data directory holds its first administrator, a catalog of the admin console's meta area
 * and a built admin console installer; it logs where the log download looks.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminConsoleServicesIT {

	/**
	 * The server's data directory, handed to the process as a system property by
	 * DeliveryServerProcess; tests write into it and read the server's output from it while the
	 * server runs.
	 */
	private Path dataDir;
	/**
	 * Becomes user.home for the server JVM; the upload test also writes its source file here.
	 */
	private Path home;

	/**
	 * One process for the whole class, started in start and closed in stop.
	 */
	private DeliveryServerProcess server;
	/**
	 * Carries the authentication from start's login, so every admin-level request in the tests
	 * goes through this client.
	 */
	private DeliveryWebServiceClient admin;

	/**
	 * Everything is written before the DeliveryServerProcess constructor runs, and that
	 * constructor returns only once /ws/user/ping answers 200, so the seeded files exist before
	 * the server's first request.
	 */
	@BeforeAll
	void start(@TempDir Path temp) throws Exception {
		dataDir = temp.resolve("data");
		home = temp.resolve("home");
		// config is system-config/private; resolveSibling places admins.xml one level up, in
		// system-config itself, while passwords stays inside private.
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"0\"/></admins>");
		// The passwords line maps admin to a hexed MD5 digest; the login below uses secret1 and
		// asserts success, so this digest must be what the server accepts for that password.
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
		Files.createDirectories(dataDir.resolve("catalog"));
		// Gives catalog the admin.console policy readonly with pattern *, which the scan tests
		// rely on when they expect catalog files in the meta area.
		Files.writeString(dataDir.resolve("catalog/sync.meta"), "admin.console.policy=readonly\nadmin.console.patterns=*\n");
		// the admin console built for this server version: its listing of the (empty) console sources
		Files.createDirectories(dataDir.resolve("core/installers/admin-console"));
		Files.createDirectories(dataDir.resolve("core/sites/admin-console"));
		// The installer folder sits under artifacts/admin-console, apart from the core installers
		// and sites folders created above.
		Path installers = Files.createDirectories(dataDir.resolve("artifacts/admin-console/installers"));
		Files.writeString(installers.resolve("build.listing"), "<dir path=\"admin-console-1.0.0\" policy=\"readonly\"/>");
		// The seven bytes of "console" are the installer size that
		// clientVersionIsCurrentOrOutOfDate asserts.
		Files.writeString(installers.resolve("admin-console-linux.tgz"), "console");
		// The logs folder under the server's user.home is created ahead of launch, so it exists
		// when the server starts.
		Files.createDirectories(home.resolve(".maynstall/logs"));
		// Server output and errors go to home/server.out, and the logging configuration path is
		// made absolute before it is passed to the child JVM.
		server = new DeliveryServerProcess(dataDir, home.resolve("server.out"), List.of("-Duser.home=" + home,
				"-Djava.util.logging.config.file=" + Path.of("target/server/configuration/logging.properties").toAbsolutePath()));
		admin = AdminServicesIT.client(server);
		// Signs in with the server's public key; the assertion message shows the returned status
		// if the login fails.
		AdminLoginResponse login = AdminServicesIT.login(admin, AdminServicesIT.publicKey(server), "admin", "secret1");
		assertTrue(login.getStatus().isOK(), String.valueOf(login.getStatus()));
		// From here on, every admin.invoke call sends this authentication.
		admin.setAuthentication(login.getAuthentication());
	}

	@AfterAll
	void stop() throws Exception {
		// Closing destroys the server's descendant processes and the server itself, waiting up to
		// 20 seconds before forcing it down.
		server.close();
	}

	@Test
	void uploadsAFileAndDownloadsTheServerLogs() throws Exception {
		Path file = Files.writeString(home.resolve("upload.txt"), "uploaded content");
		// The uploaded file must come back finalized and be stored under work/uploads, named by
		// the returned key, with its content unchanged.
		UploadedFileIdentifier id = FileUploadServiceClient.getInstance().upload(admin, file.toFile(), 7, new NullProgressMonitor());
		assertTrue(id.isFinalized());
		assertEquals("uploaded content", Files.readString(dataDir.resolve("work/uploads").resolve(id.getKey())));

		// A default log request streams plain text, which must already hold the server's
		// "Migrating legacy delivery users" message.
		BinaryWebServiceResponse logs = admin.invoke(new ServerLogsDownloadRequest());
		try (InputStream in = logs.getStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Migrating legacy delivery users"));
		}
		ServerLogsDownloadRequest all = new ServerLogsDownloadRequest();
		// With all logs requested, the response becomes a zip, and its first entry's name must
		// start with server-details.
		all.setAllLogs(true);
		try (ZipInputStream zip = new ZipInputStream(admin.invoke(all).getStream())) {
			assertTrue(zip.getNextEntry().getName().startsWith("server-details"));
		}
	}

	@Test
	void signingAgentSignsInAndFindsNoWork() throws Exception {
		// Saving a Windows signer subject turns on Windows signing, so the signing ping for win32
		// answers 503 until an agent has registered.
		ServerRuntimeWindowsSigning windows = new ServerRuntimeWindowsSigning();
		windows.setSignerSubject("CN=Signer");
		SigningSettingRequest settings = new SigningSettingRequest();
		settings.setWindowsAction(SigningSettingRequest.SigningAction.set);
		settings.setWindowsSigning(windows);
		assertTrue(admin.invoke(settings).getStatus().isOK());
		assertEquals(503, server.status("/ws/user/ping/signing?os=win32"));
		APITokenRequest tokenRequest = new APITokenRequest();
		// The admin creates an API token for a salted passphrase; the agent must later present the
		// same salted passphrase together with the salted token.
		tokenRequest.setPassphraseHash(salted("agent passphrase"));
		APITokenResponse token = admin.invoke(tokenRequest);
		assertTrue(token.getStatus().isOK());

		// A second client with no admin authentication acts as the signing agent.
		DeliveryWebServiceClient agent = AdminServicesIT.client(server);
		SigningLoginRequest login = new SigningLoginRequest();
		login.setTokenHash(salted(token.getToken()));
		login.setPassphraseHash(salted("agent passphrase"));
		login.setClientUUID("agent-1");
		login.setOperatingSystem("win32");
		// The agent claims win32 and EXE signing, matching the Windows signing just configured.
		login.setCapabilities(Set.of(SignerCapabilities.EXE));
		SigningLoginResponse signedIn = agent.invoke(login);
		assertTrue(signedIn.getStatus().isOK(), String.valueOf(signedIn.getStatus()));
		agent.setAuthentication(signedIn.getAuthentication());

		SigningGetWorkRequest ask = new SigningGetWorkRequest();
		// With a zero time-out and nothing to sign, the reply must be OK with no work ID but with
		// a registration value set; afterwards the signing ping for win32 turns from 503 to 200.
		ask.setTimeOut(0);
		SigningGetWorkResponse work = agent.invoke(ask);
		assertTrue(work.getStatus().isOK(), String.valueOf(work.getStatus()));
		assertNotNull(work.getRegisteredOnServer());
		assertNull(work.getWorkID());
		assertEquals(200, server.status("/ws/user/ping/signing?os=win32"));

		// The same login request, reused with only the passphrase hash changed, must be refused
		// with this exact message.
		login.setPassphraseHash(salted("another passphrase"));
		assertEquals("Invalid token or passphrase provided", agent.invoke(login).getStatus().getMessage());
	}

	@Test
	void scheduledScanPutsANewFileInTheMetaArea() throws Exception {
		Files.writeString(dataDir.resolve("catalog/added.txt"), "added");
		// The meta area is read right after this GET returns, so the test depends on the scan
		// being finished when it answers 200.
		assertEquals(200, server.status("/ws/admin/scan/catalog?w=true"));
		BinaryWebServiceResponse area = admin.invoke(new RetrieveMetaAreaRequest());
		// A sorted set keeps the entry names ordered, so a failure message lists them in order.
		TreeSet<String> entries = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(area.getStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		assertTrue(entries.contains("catalog/added.txt"), entries.toString());
	}

	@Test
	void scanDropsARootWhoseFolderIsGone() throws Exception {
		Path drafts = Files.createDirectories(dataDir.resolve("drafts"));
		// The same sync.meta makes drafts a scanned folder like catalog, so draft.txt appears
		// after the drafts scan.
		Files.writeString(drafts.resolve("sync.meta"), "admin.console.policy=readonly\nadmin.console.patterns=*\n");
		Files.writeString(drafts.resolve("draft.txt"), "draft");
		assertEquals(200, server.status("/ws/admin/scan/drafts?w=true"));
		assertTrue(metaAreaEntries().contains("drafts/draft.txt"));

		// Files are deleted before their folder because Files.delete fails on a non-empty
		// directory.
		Files.delete(drafts.resolve("draft.txt"));
		Files.delete(drafts.resolve("sync.meta"));
		Files.delete(drafts);
		// Only catalog is scanned here, yet the drafts entries must disappear, so a scan must also
		// drop a folder that no longer exists.
		assertEquals(200, server.status("/ws/admin/scan/catalog?w=true"));
		assertFalse(metaAreaEntries().contains("drafts/draft.txt"));
	}

	/**
	 * Collects every entry name in the zipped meta area into a sorted set.
	 */
	private TreeSet<String> metaAreaEntries() throws Exception {
		TreeSet<String> entries = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(admin.invoke(new RetrieveMetaAreaRequest()).getStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		return entries;
	}

	@Test
	void clientVersionIsCurrentOrOutOfDate() throws Exception {
		CheckClientVersionRequest check = new CheckClientVersionRequest();
		check.setOperatingSystem("linux");
		DeliveryWebServiceClient console = AdminServicesIT.client(server);
		// The console claims version 0.9.0, which must come back OUT_OF_DATE; the same check with
		// 1.0.0 must answer OK.
		console.setClientVersion(new Version("0.9.0"));
		// the console installer's build, started after the first full scan, finds its listing current
		long deadline = System.currentTimeMillis() + 30000;
		CheckClientVersionResponse old = console.invoke(check);
		// Polls every 250 ms while the check still answers OK; if 30 seconds pass and it is still
		// OK, the code assertion below fails.
		while (old.getStatus().isOK() && System.currentTimeMillis() < deadline) {
			Thread.sleep(250);
			old = console.invoke(check);
		}
		assertEquals(AdminLoginResponse.AdminLoginError.OUT_OF_DATE.code(), old.getStatus().getCode());
		// The installer URL must point at the console download path with a t query parameter, and
		// its size must be 7, the byte length of the seeded installer.
		assertTrue(old.getInstallerMetadata().getUrl().contains("/dl/admin/console/admin-console-linux.tgz?t="));
		assertEquals(7, old.getInstallerMetadata().getSize());

		console.setClientVersion(new Version("1.0.0"));
		CheckClientVersionResponse current = console.invoke(check);
		assertTrue(current.getStatus().isOK(), String.valueOf(current.getStatus()));
		// The OK answer must also carry a public key.
		assertNotNull(current.getPublicKey());
	}

	@Test
	void webMappingsAreSetThenTheMappingCheckAnswers() throws Exception {
		ServerRuntimeWebMappings mappings = new ServerRuntimeWebMappings();
		// A TreeSet is used, so ServerRuntimeWebMapping must be comparable, or add throws
		// ClassCastException.
		mappings.setWebMappings(new TreeSet<>());
		mappings.getWebMappings().add(new ServerRuntimeWebMapping(WSType.WSEND, server.getURL("/ws/user")));
		mappings.getWebMappings().add(new ServerRuntimeWebMapping(WSType.MARKET, server.getURL("/marketplace")));
		SetWebMappingsRequest set = new SetWebMappingsRequest();
		set.setWebMappings(mappings);
		assertTrue(admin.invoke(set).getStatus().isOK());

		// Setting the mappings must persist them, so server-runtime.xml has to name the new
		// /marketplace mapping.
		assertTrue(Files.readString(dataDir.resolve("system-config/server-runtime.xml")).contains("/marketplace"));
		for (ServerRuntimeWebMapping mapping : mappings.getWebMappings()) {
			String uri = mapping.getURI() + "/mapping/" + mapping.getType().name().toLowerCase();
			assertEquals(mapping.getType().name(), server.get(uri.substring(server.getURL("").length())));
		}
	}

	@Test
	void pushedNotificationWithItsImageRemovedDropsTheImage() throws Exception {
		Path packages = dataDir.resolve("metavc/packages/np");
		DeliveryPackageNotification notification = new DeliveryPackageNotification();
		notification.setId(1);
		notification.setMessage("Released");
		notification.setSeverity(DeliveryPackageNotificationSeverity.INFO);
		notification.setImage(new SizedImage(ImageSize.SIZE_48x48, "images/n.png", "abc"));
		DeliveryPackage pkg = new DeliveryPackage();
		pkg.setId("np");
		pkg.setNotifications(new TreeSet<>(Set.of(notification)));
		writeVersion(packages.resolve("0.1"), pkg);
		// 0.1's package.xml was already marshalled with the image, so changing the same object
		// here affects only the 1.1 write.
		notification.setImage(null);
		writeVersion(packages.resolve("1.1"), pkg);
		// the promoted 1.0, as a promotion commits it: 0.1's package.xml unchanged
		Commit promotedCommit = new Commit();
		promotedCommit.setVersion("1.0");
		UnchangedOnComit unchanged = new UnchangedOnComit();
		UnchangedFile packageXml = new UnchangedFile();
		packageXml.setFileName("package.xml");
		packageXml.setFromVersion("0.1");
		unchanged.addUnchangedFiles(packageXml);
		promotedCommit.setUnchangedData(unchanged);
		// Version 1.0 gets only vc.meta with no package.xml; its unchanged-file entry points
		// package.xml at version 0.1.
		DeliveryMarshaller.getInstance().marshalToFile(promotedCommit, Files.createDirectories(packages.resolve("1.0")).resolve("vc.meta").toFile());

		Path site = dataDir.resolve("artifacts/promoted-packages/np/1.0/site");
		Files.writeString(Files.createDirectories(site.resolve("images")).resolve("n.png"), "image");
		BundledDeliveryPackageNotification bundled = new BundledDeliveryPackageNotification();
		bundled.setId(1);
		bundled.setMessage("Released");
		bundled.setSeverity(BundledDeliveryPackageNotificationSeverity.INFO);
		bundled.setImage(new BundledSizedImage(BundledImageSize.SIZE_48x48, "images/n.png", "abc"));
		BundledDeliveryPackage metadata = new BundledDeliveryPackage();
		metadata.setGUID("np");
		metadata.setNotifications(new TreeSet<>(Set.of(bundled)));
		// metadata.xml is built by filling a package root element through toXML, then written out
		// with an identity transformer.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("package"));
		metadata.toXML(document.getDocumentElement());
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(site.resolve("metadata.xml").toFile()));
		PackagePromotion promoted = new PackagePromotion();
		promoted.setPackageID("np");
		TreeSet<PackagePromotionArtifact> artifacts = new TreeSet<>();
		// Both artifact names start with site/ because promotion.xml is written beside the site
		// folder, in np/1.0.
		for (String file : new String[] { "site/metadata.xml", "site/images/n.png" }) {
			PackagePromotionArtifact artifact = new PackagePromotionArtifact();
			artifact.setFileName(file);
			artifact.setType(PackagePromotionArtifact.ArtifactType.META_SITE);
			artifacts.add(artifact);
		}
		promoted.setArtifacts(artifacts);
		// resolveSibling puts promotion.xml in artifacts/promoted-packages/np/1.0, next to site.
		DeliveryMarshaller.getInstance().marshalToFile(promoted, site.resolveSibling("promotion.xml").toFile());

		PushPackageNotificationsLiveRequest push = new PushPackageNotificationsLiveRequest();
		push.setPackageGUID("np");
		assertTrue(admin.invoke(push).getStatus().isOK());
		assertFalse(Files.readString(site.resolve("metadata.xml")).contains("images/n.png"));
		assertFalse(Files.exists(site.resolve("images/n.png")));
	}

	/**
	 * Writes package.xml and a vc.meta whose version is the folder name, for example 1.1, with a
	 * fixed committedOn of 1000.
	 */
	private static void writeVersion(Path folder, DeliveryPackage pkg) throws Exception {
		Files.createDirectories(folder);
		DeliveryMarshaller.getInstance().marshalToFile(pkg, folder.resolve("package.xml").toFile());
		Commit commit = new Commit();
		commit.setVersion(folder.getFileName().toString());
		commit.setCommittedOn(1000L);
		DeliveryMarshaller.getInstance().marshalToFile(commit, folder.resolve("vc.meta").toFile());
	}

	/**
	 * Appends "flavor-the-mix" and returns the hexed MD5. For example, salted("agent passphrase")
	 * hashes "agent passphraseflavor-the-mix", so the token request and the agent login produce
	 * the same value.
	 */
	private static String salted(String value) {
		return BinarySignatureService.calculateHexedMD5((value + "flavor-the-mix").getBytes(StandardCharsets.UTF_8));
	}
}
