/*
 * Integration tests that start one delivery server process for the whole class, on a temporary
 * data directory that PortalData.write fills first, and then drive it over HTTP. Every test reads
 * the same data from the same server, which is closed after the last test. The shared client keeps
 * no cookies, so a request is signed in only when it passes the session cookie that a login
 * returned. The tests cover the portal pages, sign-in and the admin page, update-site files, the
 * web-installer lookup and the marketplace catalog, node, search and lists.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal, the update sites and the marketplace of the started server, on the data of
 * PortalData.
 */
class PortalIT {

	/**
	 * The directory is new for each run, and its data is written before the server process is
	 * created on it.
	 */
	private static Path dataDir;
	private static DeliveryServerProcess server;
	/**
	 * The client has no cookie handler, so no session carries over between requests. It follows
	 * redirects, so the tests see the final page and its status.
	 */
	private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	@BeforeAll
	static void start() throws Exception {
		dataDir = Files.createTempDirectory("portal-it");
		PortalData.write(dataDir);
		// The server's log goes to target/portal-it.log, resolved against the working directory.
		server = new DeliveryServerProcess(dataDir, Path.of("target/portal-it.log"));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * A null cookie sends the request signed out. The status is not checked here, so a 404 comes
	 * back as a normal response for the caller to assert on.
	 */
	private static HttpResponse<String> get(String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getURL(path)));
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The server answers with a plain-text body, "success" or an error message, and a Set-Cookie
	 * header only when the login succeeds.
	 */
	private static HttpResponse<String> login(String user, String password) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(server.getURL("/ws/user/portal/login")))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("user=" + user + "&password=" + password)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void portalListsPackagesAndSignsIn() throws Exception {
		String home = get("/", null).body();
		// Signed out, only the public package is listed. Gadget Lab is expected to appear only
		// after the login below.
		assertTrue(home.contains("Widget Studio") && home.contains("/p/widgets/widgets/"), home);
		assertFalse(home.contains("Gadget Lab"), home);
		assertTrue(get("/g/team/Team-Tools/", null).body().contains("Widget Studio"));
		String page = get("/p/widgets/widgets/", null).body();
		assertTrue(page.contains("Turns widgets on a lathe") && page.contains("/dl/package/widgets/installers/widgets-linux.tgz"), page);

		HttpResponse<String> wrong = login("admin", "wrong");
		assertEquals("Invalid user or password provided", wrong.body());
		assertTrue(wrong.headers().firstValue("Set-Cookie").isEmpty());
		HttpResponse<String> right = login("admin", "secret1");
		assertEquals("success", right.body());
		// Keeps only name=value and drops the attributes after the first ";", so the value can be
		// sent back as a Cookie header.
		String cookie = right.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
		assertTrue(cookie.startsWith("delivery-center="), cookie);
		assertTrue(get("/", cookie).body().contains("Gadget Lab"));
		// the admin page, for administrators only
		assertTrue(get("/admin/", null).body().contains("url=/login/?destination=/admin/\""));
		assertTrue(get("/admin/", cookie).body().contains("<h1>Administration</h1>"));
	}

	@Test
	void groupAddressWithOnlyAnIdShowsTheGroupPage() throws Exception {
		// The status is taken after redirects, so the group id alone, with no name or trailing
		// slash, must lead to a page that answers 200.
		assertEquals(200, get("/g/team", null).statusCode());
	}

	@Test
	void consoleAddressWithoutAnInstallerSendsASignedOutCallerHome() throws Exception {
		String console = get("/dl/admin/console", null).body();
		// A signed-out caller gets a meta refresh to the home page rather than to the login page.
		assertTrue(console.contains("url=/\""), console);
	}

	@Test
	void updateSitesServeTheirFiles() throws Exception {
		// The same site file is served under both the package page path and the web-service path.
		assertEquals("site/content.jar of widgets", get("/p/widgets/widgets/content.jar", null).body());
		assertEquals("site/artifacts.jar of widgets", get("/ws/user/package/widgets/site/artifacts.jar", null).body());
		assertEquals("bundle", get("/site/lathe-lib/1.0.0/plugins/org.example.lathe_1.0.0.jar", null).body());
		assertEquals(404, get("/site/lathe-lib/1.0.0/plugins/org.example.missing_1.0.0.jar", null).statusCode());
		assertEquals("updatesite/content.jar of widgets-pack", get("/site/widgets-pack/1.0.0/content.jar", null).body());
		// A pack's site serves the content.jar it holds but answers 404 for a file it lacks.
		assertEquals(404, get("/site/widgets-pack/1.0.0/artifacts.jar", null).statusCode());
		assertEquals(404, get("/ws/user/package/widgets/site/missing.jar", null).statusCode());
		// The gadgets package is not public, so a signed-out download gets a login page whose
		// destination points back to the download.
		assertTrue(get("/dl/package/gadgets/installers/gadgets-linux.tgz", null).body().contains("/login/?destination="));
	}

	@Test
	void webInstallerIsFoundForACapitalisedOsName() throws Exception {
		// The win32 installer is expected for os=Windows, so the os match must tolerate the
		// capital letter.
		assertEquals("installers/widgets-win32.exe of widgets", get("/dl/webinstaller?guid=widgets&os=Windows", null).body());
	}

	@Test
	void marketplaceListsAndFindsTheCatalogSoftware() throws Exception {
		String catalogs = get("/marketplace/widgets/1.0/catalogs/api/p", null).body();
		// Captures the url attribute of the first catalog element. The pattern expects the
		// attribute in double quotes.
		Matcher url = Pattern.compile("<catalog [^>]*url=\"([^\"]+)\"").matcher(catalogs);
		assertTrue(catalogs.contains("name=\"Team Market\"") && url.find(), catalogs);
		// the marketplace client goes on at the catalog's address
		String market = URI.create(url.group(1)).getPath();
		assertEquals("/marketplace/widgets_team-market/1.0.0", market);
		String node = get(market + "/node/library.lathe-lib.org.example.lathe/api/p", null).body();
		Matcher site = Pattern.compile("<updateurl>([^<]+)</updateurl>").matcher(node);
		assertTrue(node.contains("name=\"Lathe Tools\"") && node.contains("Cuts threads on the spindle") && site.find(), node);
		// the node's update site composes the library's site
		String composite = get(URI.create(site.group(1)).getPath() + "/compositeContent.xml", null).body();
		assertTrue(composite.contains("/site/lathe-lib/1.0.0\""), composite);
		// the index is built at start, in the background
		String found = "";
		// Polls every 250 ms for up to 30 s. The loop stops on a hit or at the deadline, and the
		// assertion below shows the last body if time ran out.
		for (long deadline = System.currentTimeMillis() + 30000; !found.contains("Lathe Tools") && System.currentTimeMillis() < deadline; Thread.sleep(250)) {
			found = get(market + "/api/p/search/apachesolr_search/spindle", null).body();
		}
		assertTrue(found.contains("<search count=\"1\">") && found.contains("name=\"Lathe Tools\""), found);
		// a category filter keeps the nodes of that category only
		String drilling = get(market + "/api/p/search/apachesolr_search/Tools?filters=tid:" + "drilling".hashCode(), null).body();
		assertTrue(drilling.contains("<search count=\"1\">") && drilling.contains("name=\"Drill Tools\""), drilling);
		// Each list must hold both nodes, count="2".
		for (String list : new String[] { "featured", "recent" }) {
			String listed = get(market + "/" + list + "/api/p", null).body();
			assertTrue(listed.contains("<" + list + " count=\"2\">") && listed.contains("Lathe Tools") && listed.contains("Drill Tools"), listed);
		}
	}
}
