/*
 * Each test starts a server process pointed at a fresh MariaDB database, or in one case at a
 * closed port. It posts metrics uploads through track, then checks database rows, files the server
 * writes under the data directory, alerts, health, and licence services. Asynchronous effects are
 * awaited with waitFor, which polls every 250 ms for up to 60 seconds. admin seeds an
 * administrator into the data directory before a start, and signIn logs a web service client in as
 * that administrator.
 */
package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.server.delivery.ws.admin.AdminServicesIT;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The server's database jobs against the started server and the MariaDB of .ci/mariadb, set up as
 * the README says.
 */
class ServerDatabaseIT {

	@Test
	void installUpgradeAndUninstallTicksAreStoredAndCounted(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		try (MariaDB db = new MariaDB()) {
			try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, logDir.resolve("server.log"), db.serverProperties())) {
				// These three posts hold five entities in all: three, then one, then one. Five is
				// the METRIC_TICK row count awaited below.
				assertEquals(200, track(server, "STARTINSTALL", "PACK,pack-a", "PACK,pack-b", "LICENSE_GROUP,Team"));
				assertEquals(200, track(server, "STARTUPGRADE", "PACK,pack-a"));
				assertEquals(200, track(server, "STARTUNINSTALL", "PACK,pack-b"));
				// installs and upgrades count as usage too
				waitFor(() -> "5".equals(db.query("SELECT COUNT(*) FROM METRIC_TICK")));
			}
			// Once the first server has closed, every post came from host-1, so there is one
			// machine row. pack-a and pack-b give two PACK entities even though pack-a was posted
			// twice.
			assertEquals("1", db.query("SELECT COUNT(*) FROM INST_MACHINE WHERE HOST = 'host-1'"));
			assertEquals("2", db.query("SELECT COUNT(*) FROM METRIC_ENT WHERE ENTITY_TYPE = 'PACK'"));
			// the next start compacts the ticks into the global metrics
			Files.delete(dataDir.resolve("metrics/global-metrics.xml"));
			// The same data directory is reused, now with an administrator added, so signIn works
			// on this second start.
			try (DeliveryServerProcess server = new DeliveryServerProcess(admin(dataDir), logDir.resolve("server2.log"), db.serverProperties())) {
				// global-metrics.xml was deleted before this start, so its reappearance shows the
				// compaction has run.
				waitFor(() -> dataDir.resolve("metrics/global-metrics.xml").toFile().isFile());
				// The key joins Team's entity ID between USAGE- and -MONTH; for example, ID 3
				// gives USAGE-3-MONTH. Its value must start with the machine's ID followed by a
				// bar.
				String usage = "USAGE-" + db.query("SELECT ID FROM METRIC_ENT WHERE ENTITY_REF = 'Team'") + "-MONTH";
				String machine = db.query("SELECT ID FROM INST_MACHINE");
				assertTrue(machinesUsage(dataDir).getProperty(usage).startsWith(machine + "|"));
				// a machine revoked from the licence group no longer counts for it
				RevokeLicenseRequest revoke = new RevokeLicenseRequest();
				revoke.setLicenseGroup("Team");
				revoke.setMachineId(Integer.parseInt(machine));
				assertTrue(signIn(server).invoke(revoke).getStatus().isOK());
				// An empty string, not null, means the key is still present but no machine is
				// listed for it anymore.
				assertEquals("", machinesUsage(dataDir).getProperty(usage));
			}
			// The metrics file is parsed only after the second server has closed.
			Document metrics = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataDir.resolve("metrics/global-metrics.xml").toFile());
			assertEquals("1", count(metrics, "pack-a", "INSTALL_ALLTIME"));
			assertEquals("1", count(metrics, "pack-a", "UPGRADE_ALLTIME"));
			assertEquals("1", count(metrics, "pack-b", "UNINSTALL_ALLTIME"));
			assertEquals("1", count(metrics, "pack-a", "USAGE"));
			// XPath returns an empty string when no node matches, so pack-a must have no uninstall
			// value at all.
			assertEquals("", count(metrics, "pack-a", "UNINSTALL_ALLTIME"));
			// After the revoke, Team's usage count must be 0.
			assertEquals("0", XPathFactory.newInstance().newXPath().evaluate(
					"//entity-type[@type='LICENSE_GROUP']/entity[@id='Team']/value[@type='USAGE']/@count", metrics));
		}
	}

	@Test
	void alertOfTheDatabaseWriterShowsAndHealthAnswers(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		List<String> properties = new ArrayList<>();
		try (MariaDB db = new MariaDB()) {
			properties.addAll(db.serverProperties());
			// a queue of one write: the writer drops what comes while it writes, and says so
			properties.add("-Dlazy.db.write.queue=0");
			try (DeliveryServerProcess server = new DeliveryServerProcess(admin(dataDir), logDir.resolve("server.log"), properties)) {
				// Thirty installs of distinct packs are posted without checking their status, to
				// overrun the one-write queue.
				for (int i = 0; i < 30; i++) {
					track(server, "STARTINSTALL", "PACK,pack-" + i);
				}
				DeliveryWebServiceClient client = signIn(server);
				GetAlertsRequest request = new GetAlertsRequest();
				// An age of one hour is 3,600,000 ms, and the mask ORs together the INFO, WARNING
				// and ERROR severities.
				request.setMaxAlertAge(60 * 60 * 1000L);
				request.setSeverityMask(IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
				waitFor(() -> {
					GetAlertsResponse response = client.invoke(request);
					// A null alert list counts as empty, so polling continues until the overloaded
					// alert appears.
					for (Alert alert : response.getAlerts() == null ? List.<Alert> of() : response.getAlerts()) {
						if (alert.getStatus().getMessage().startsWith("Server database overloaded")) {
							return true;
						}
					}
					return false;
				});
				SystemHealthResponse health = client.invoke(new SystemHealthRequest());
				// A missing health status is accepted as well as an OK one.
				assertTrue(health.getStatus() == null || health.getStatus().isOK());
				assertTrue(health.getTotalRam() > 0 && health.getUsedRam() > 0 && health.getTotalRam() >= health.getUsedRam());
				assertTrue(health.getSystemUptime() > 0 && health.getSystemUptime() < System.currentTimeMillis());
				assertTrue(health.getDiskFree() > 0 && health.getTotalHeap() > 0 && health.getResidentServerMemory() > 0);
			}
		}
	}

	@Test
	void licencePackIsRefusedUsageIsEmptyAndUnknownLicencesAnswer(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		try (MariaDB db = new MariaDB();
				DeliveryServerProcess server = new DeliveryServerProcess(admin(dataDir), logDir.resolve("server.log"), db.serverProperties())) {
			DeliveryWebServiceClient client = signIn(server);
			AddLicenseRequest add = new AddLicenseRequest();
			// The provider offers one stream name and returns a new stream on each call.
			add.setStreamProvider(new IBinaryStreamProvider() {
				public Set<String> getStreamNames() {
					return Set.of("team.licensepack");
				}

				public InputStream getStreamByName(String name) {
					return new ByteArrayInputStream("a licence pack of another key".getBytes(StandardCharsets.UTF_8));
				}
			});
			// no licence-pack key in this code base: the server cannot read the pack and fails the call
			WebServiceException refused = assertThrows(WebServiceException.class, () -> client.invoke(add));
			assertTrue(String.valueOf(refused.getCause()).contains("The licence-pack key is not available"), String.valueOf(refused.getCause()));

			DeleteLicenseRequest delete = new DeleteLicenseRequest();
			delete.setLicenseId("no-such-licence");
			IStatus deleted = client.invoke(delete).getStatus();
			// An unknown licence ID must come back with code 2 and this message, not as an
			// exception.
			assertEquals(2, deleted.getCode());
			assertEquals("Invalid license id", deleted.getMessage());

			// This revoke names a group and machine that do not exist; it is invoked only after
			// the admin page check below.
			RevokeLicenseRequest revoke = new RevokeLicenseRequest();
			revoke.setLicenseGroup("No Such Group");
			revoke.setMachineId(7);
			// the admin page's licence usage lists none
			HttpClient http = HttpClient.newHttpClient();
			// Logs in through the portal form. The session cookie is the name=value part before
			// the first semicolon of Set-Cookie, and orElseThrow fails the test if no cookie is
			// sent.
			String cookie = http.send(HttpRequest.newBuilder(URI.create(server.getURL("/ws/user/portal/login")))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("user=admin&password=secret1")).build(), HttpResponse.BodyHandlers.ofString())
					.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
			String page = http.send(HttpRequest.newBuilder(URI.create(server.getURL("/admin/"))).header("Cookie", cookie).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			// The page is passed as the failure message so its content shows when the check fails.
			assertTrue(page.contains("<h2>Licenses</h2>") && !page.contains("item license"), page);

			// revoking checks no licence: the machine is recorded as revoked for the group
			assertTrue(client.invoke(revoke).getStatus().isOK());
			// The revocation must be written to revoked-licenses.xml with both the group name and
			// machine 7.
			String revoked = Files.readString(dataDir.resolve("metrics/revoked-licenses.xml"));
			assertTrue(revoked.contains("No Such Group") && revoked.contains("7"), revoked);
		}
	}

	@Test
	void withTheDatabaseDownOnlyItsServicesFail(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		int closedPort;
		// The port is taken and released at once, so nothing listens on it when the server's JDBC
		// connections try it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Path log = logDir.resolve("server.log");
		// Unlike serverProperties, these settings give only a URL and user, and the URL points at
		// the closed port.
		try (DeliveryServerProcess server = new DeliveryServerProcess(admin(dataDir), log,
				List.of("-Dpulse.jdbc.url=jdbc:mariadb://localhost:" + closedPort + "/pulse", "-Dpulse.jdbc.user=root"))) {
			// the post is queued; writing it fails
			assertEquals(200, track(server, "STARTINSTALL", "PACK,pack-a"));
			// The failure appears only in the server log, so the test waits for this line there.
			waitFor(() -> Files.readString(log).contains("Unexpected error performing work"));
			// Services that need no database must still work: the installer ping and the licence
			// delete answer normally, while the alerts request fails with a server error.
			assertEquals("I'm alive", server.get("/ws/user/installer/ping"));
			DeleteLicenseRequest delete = new DeleteLicenseRequest();
			delete.setLicenseId("no-such-licence");
			DeliveryWebServiceClient client = signIn(server);
			assertEquals("Invalid license id", client.invoke(delete).getStatus().getMessage());
			GetAlertsRequest alerts = new GetAlertsRequest();
			alerts.setMaxAlertAge(60000L);
			WebServiceException failed = assertThrows(WebServiceException.class, () -> client.invoke(alerts));
			assertTrue(String.valueOf(failed.getCause()).contains("500 - Server Error"), String.valueOf(failed.getCause()));
		}
		// Checked after the server has closed: no machine usage file may exist, since no
		// compaction ran.
		assertFalse(new File(dataDir.toFile(), "metrics/machines.usage.gz").exists(), "no compaction without the database");
		// the metrics migrations failed: not recorded as done, they run at the next start with the database
		assertTrue(Files.readString(log).contains("Migration MetricsSystemIDMigrationTool failed"));
		assertFalse(Files.exists(dataDir.resolve("system-config/migration.xml")));
		Path log2 = logDir.resolve("server2.log");
		// Restarts on the same data directory with a database; the administrator files written by
		// admin are still there.
		try (MariaDB db = new MariaDB(); DeliveryServerProcess server = new DeliveryServerProcess(dataDir, log2, db.serverProperties())) {
			// MetricsSystemIDMigrationTool's message when done
			assertTrue(Files.readString(log2).contains("Migrated Eclipse usage metrics for 2012u2 tracking"));
			assertTrue(Files.isRegularFile(dataDir.resolve("system-config/migration.xml")));
		}
	}

	/**
	 * Posts a metrics upload of machine host-1 with one section of entities ("TYPE,id").
	 */
	private static int track(DeliveryServerProcess server, String section, String... entities) throws Exception {
		// For track(server, "STARTUPGRADE", "PACK,pack-a"), the body is three header lines for
		// host-1, then [STARTUPGRADE] and metric-entity=PACK,pack-a. setDoOutput makes the request
		// a POST, and only the status code is read back.
		StringBuilder body = new StringBuilder("system-host=host-1\nsystem-username=user-1\nsystem-client-ip=10.0.0.1\n[" + section + "]\n");
		for (String entity : entities) {
			body.append("metric-entity=").append(entity).append('\n');
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getURL("/ws/user/packages/track")).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	/**
	 * Reads the gzipped machine usage file as properties; it fails if the file does not exist yet.
	 */
	private static Properties machinesUsage(Path dataDir) throws Exception {
		Properties usage = new Properties();
		try (InputStream in = new GZIPInputStream(Files.newInputStream(dataDir.resolve("metrics/machines.usage.gz")))) {
			usage.load(in);
		}
		return usage;
	}

	/**
	 * Reads the count attribute of one value of a PACK entity; when no node matches, the result is
	 * an empty string.
	 */
	private static String count(Document metrics, String entity, String type) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(
				"//entity-type[@type='PACK']/entity[@id='" + entity + "']/value[@type='" + type + "']/@count", metrics);
	}

	/**
	 * Writes admins.xml and the admin password digest, using the same secret1 digest as
	 * AdminConsoleServicesIT, and returns the same path so it can be used inline as a constructor
	 * argument.
	 */
	private static Path admin(Path dataDir) throws Exception {
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"1\"/></admins>");
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
		return dataDir;
	}

	/**
	 * Logs in as admin with password secret1; this works only on a data directory that admin has
	 * prepared.
	 */
	private static DeliveryWebServiceClient signIn(DeliveryServerProcess server) throws Exception {
		DeliveryWebServiceClient client = AdminServicesIT.client(server);
		client.setAuthentication(AdminServicesIT.login(client, AdminServicesIT.publicKey(server), "admin", "secret1").getAuthentication());
		return client;
	}

	/**
	 * Unlike Supplier, holds may throw checked exceptions, so conditions can run SQL queries, read
	 * files or call web services directly.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Checks the condition once before any sleep. If it still fails after 60 seconds, the
	 * assertion fails the test with "timed out".
	 */
	private static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(250);
		}
	}
}
