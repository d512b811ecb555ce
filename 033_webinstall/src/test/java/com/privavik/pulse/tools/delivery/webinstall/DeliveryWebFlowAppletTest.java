/*
 * Runs DeliveryWebFlowApplet through BrowserPage against an HttpServer on the loopback address,
 * then checks the HTTP requests made, the files written and the page callbacks recorded. Each test
 * points user.home and java.io.tmpdir at a temporary folder, so the download and the installs
 * record land there. tearDown stops the server and restores both properties.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The web-install applet's jobs, run by the example page (BrowserPage) against a download service
 * on loopback (needs a display: .ci/run starts Xvfb).
 */
class DeliveryWebFlowAppletTest {

	@TempDir
	Path dir;

	/**
	 * Bound to port 0 so the system picks a free port; serve reads the chosen port back to build
	 * the URL.
	 */
	private HttpServer server;
	/**
	 * Synchronized because the handler adds requests from the server's threads while the test
	 * reads them from its own.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private String userHome;
	private String tmpDir;

	@BeforeEach
	void setUp() throws Exception {
		// Saved so tearDown can restore these JVM-wide properties for any later test.
		userHome = System.getProperty("user.home");
		tmpDir = System.getProperty("java.io.tmpdir");
		Files.createDirectories(dir.resolve("home"));
		Files.createDirectories(dir.resolve("tmp"));
		System.setProperty("user.home", dir.resolve("home").toString());
		System.setProperty("java.io.tmpdir", dir.resolve("tmp").toString());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
		System.setProperty("user.home", userHome);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private String serve(final int status, final String body) {
		// A server accepts only one context per path, so each test may call serve only once.
		server.createContext("/dl/webinstaller", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact byte count is sent as the length, so a 404 response still carries its
			// body.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dl/webinstaller";
	}

	private List<String> callNames(BrowserPage page) {
		List<String> names = new ArrayList<String>();
		for (List<Object> call : page.calls) {
			names.add((String) call.get(0));
		}
		return names;
	}

	@Test
	void downloadsTheInstallerAndRunsIt() throws Exception {
		String ws = serve(200, "#!/bin/sh\necho installed > installer-ran\n");
		BrowserPage page = new BrowserPage(ws, "pkg-1", "1.0", true);
		page.run();

		// Expects exactly one request carrying guid, os and version. os=linux means this
		// expectation holds only when the test runs on Linux.
		assertEquals(Collections.singletonList("/dl/webinstaller/?guid=pkg-1&os=linux&version=1.0"), requests);
		// The download is saved as <guid>_installer in the temporary folder that setUp redirected.
		File installer = dir.resolve("tmp/pkg-1_installer").toFile();
		assertTrue(installer.canExecute(), "chmod 755 on the download");
		// The script writes installer-ran relative to its working folder, so finding that file in
		// tmp shows the installer ran there.
		assertTrue(dir.resolve("tmp/installer-ran").toFile().isFile(), "the installer ran in its folder");
		List<String> names = callNames(page);
		assertEquals("sdcAppletStarted", names.get(0));
		assertTrue(names.contains("sdcAfterSecurityCheck"));
		// Progress must be reported before the installer is marked as running.
		assertTrue(names.indexOf("sdcUpdateProgress") < names.indexOf("sdcIndicateInstallerRunning"));
		assertEquals("sdcFinished", page.lastCall().get(0));
	}

	@Test
	void launchesARecordedInstall() throws Exception {
		File install = Files.createDirectories(dir.resolve("install")).toFile();
		Files.writeString(install.toPath().resolve("app.ini"), "-vmargs\n");
		File app = install.toPath().resolve("app").toFile();
		Files.writeString(app.toPath(), "#!/bin/sh\necho launched > app-ran\n");
		app.setExecutable(true);
		Properties installs = new Properties();
		installs.setProperty("pkg-2", install.getAbsolutePath());
		// An installs file in the redirected home maps pkg-2 to a folder, so the applet launches
		// that folder's app instead of downloading.
		try (FileOutputStream out = new FileOutputStream(dir.resolve("home/.deliverycenter.installs").toFile())) {
			installs.store(out, "Written by Delivery Center");
		}
		// A handler is still served, so any stray download would show up in requests.
		String ws = serve(200, "not asked for");

		BrowserPage page = new BrowserPage(ws, "pkg-2", "1.0", true);
		page.run();

		assertTrue(requests.isEmpty(), "nothing downloaded");
		List<String> names = callNames(page);
		// BrowserPage answers sdcAskLaunch by calling doLaunch because this page was built with
		// launch set to true.
		assertTrue(names.indexOf("sdcAskLaunch") < names.indexOf("sdcIndicatePackageRunning"));
		assertTrue(new File(install, "app-ran").isFile());
		assertEquals("sdcFinished", page.lastCall().get(0));
	}

	@Test
	void reportsADownloadThatAnswers404ThreeTimes() {
		String ws = serve(404, "Not Found");
		BrowserPage page = new BrowserPage(ws, "pkg-3", "1.0", true);
		page.run();

		// Three requests against the same 404 show that the applet tries the download three times
		// before reporting the error.
		assertEquals(3, requests.size());
		List<Object> last = page.lastCall();
		assertEquals("sdcFinishedWithError", last.get(0));
		assertEquals("Could not read from the URL connection", last.get(1));
		// The third argument carries the exception details; an HTTP 404 surfaces from a URL
		// connection as a FileNotFoundException.
		assertTrue(String.valueOf(last.get(2)).contains("FileNotFoundException"));
	}
}
