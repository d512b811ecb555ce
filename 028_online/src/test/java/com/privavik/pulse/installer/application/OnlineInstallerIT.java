package com.privavik.pulse.installer.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.eclipse.maynstall.server.ControlServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The online installer (unattended.online.install) against the control server. The delivery
 * server registers the installer at its address, its pulse-server; the control server then takes
 * that address, where the installer reaches it.
 */
class OnlineInstallerIT {

	@TempDir
	static Path shared;
	static OnlineInstallerFixture fixture;
	static Path settings;
	static Path acceptSettings;
	static Path attendedSettings;
	static Path lineupSettings;
	static Path pluginSettings;
	static Path hybridSettings;
	static Path upgradeSettings;
	static HttpServer upgradeSite;
	static int port;

	@BeforeAll
	static void build() throws Exception {
		// the installer's window container (025) and its unattended modules (026) run every sequence
		assumeTrue(contains("com.privavik.pulse.installer.container.ui.base.jar", "com/privavik/pulse/installer/container/ui/base/BaseInstallerGUIContainer.class")
				&& contains("com.privavik.pulse.installer.module.ui.jar", "com/privavik/pulse/installer/module/ui/progress/UnattendedProgressModule.class"),
				"the installer's window container is not in the build yet");
		fixture = new OnlineInstallerFixture(shared);
		try (DeliveryServerProcess delivery = new DeliveryServerProcess(Files.createDirectories(shared.resolve("data")), shared.resolve("delivery.log"))) {
			port = delivery.getPort();
			settings = OnlineInstallerFixture.buildSettings(shared.resolve("build"), delivery.getURL(""), "unattended.online.install");
			acceptSettings = OnlineInstallerFixture.buildSettings(shared.resolve("accept"), delivery.getURL(""), "unattended.online.accept");
			attendedSettings = OnlineInstallerFixture.buildSettings(shared.resolve("attended"), delivery.getURL(""), "online.install",
					"unattended.online.install");
			lineupSettings = OnlineInstallerFixture.buildLineupSettings(shared.resolve("lineup"), delivery.getURL(""), "online.lineup");
			pluginSettings = fixture.buildPluginSettings(shared.resolve("plugin"), delivery.getURL(""), shared.resolve("plugin.bin"));
			hybridSettings = fixture.buildHybridSettings(shared.resolve("hybrid"), delivery.getURL(""));
			upgradeSite = OnlineInstallerFixture.serve(copy(shared.resolve("site"), shared.resolve("upgrade-site")));
			upgradeSettings = OnlineInstallerFixture.buildUpgradeSettings(shared.resolve("upgrade"), delivery.getURL(""),
					"http://127.0.0.1:" + upgradeSite.getAddress().getPort() + "/");
		}
	}

	@AfterAll
	static void stopSite() {
		if (fixture != null)
			fixture.close();
		if (upgradeSite != null)
			upgradeSite.stop(0);
	}

	/**
	 * The connectivity check passes through the response file's proxy (loopback is reached
	 * directly) and keeps it; alice signs in (her password RSA-encrypted with the server's key); the
	 * server's blueprint rb-1 is installed under a new id, hers, from the site it names: both
	 * bundles downloaded into the profile's pool.
	 */
	@Test
	void installsTheServersBlueprint(@TempDir Path work) throws Exception {
		// the blueprints other runs kept in the shared data before this one
		List<String> before;
		try (Stream<Path> kept = Files.list(fixture.controlDirectory().resolve("blueprints"))) {
			before = kept.map(path -> path.getFileName().toString()).toList();
		}
		ControlServer control = new ControlServer(fixture.controlDirectory().toFile(), port);
		control.start();
		try {
			Properties result = run(work, "proxy.url=http://proxy.example:3128\nlogin=alice\npassword=secret\n");
			assertEquals("0", result.getProperty("code"), result.toString());
			// load.bundled.profile.resolution read the builder's content.xml, which holds no units
			assertFalse(Files.readString(settings.resolve("content.xml")).contains("<units"));
			Path configuration = work.resolve("base/Common/configuration");
			Properties connection = new Properties();
			connection.load(Files.newBufferedReader(configuration.resolve("connection-settings.properties")));
			assertEquals("proxy.example", connection.getProperty("proxy.0.host"));
			assertEquals("3128", connection.getProperty("proxy.0.port"));
			assertTrue(Files.isRegularFile(work.resolve("base/Common/plugins/example.one_1.0.0.jar")));
			assertTrue(Files.isRegularFile(work.resolve("base/Common/plugins/example.two_1.0.0.jar")));
			try (Stream<Path> kept = Files.list(fixture.controlDirectory().resolve("blueprints"))) {
				String installed = kept.map(path -> path.getFileName().toString()).filter(name -> name.startsWith("rb-1-") && !before.contains(name)).findFirst().orElseThrow();
				assertTrue(Files.readString(fixture.controlDirectory().resolve("blueprints").resolve(installed)).contains("user=\"1\""));
				try (Stream<Path> profiles = Files.list(configuration.resolve("org.eclipse.equinox.p2.engine/profileRegistry"))) {
					assertTrue(profiles.anyMatch(profile -> profile.getFileName().toString().contains(installed.replace(".xml", ""))));
				}
			}
		} finally {
			control.stop();
		}
	}

	/** A wrong password takes the invalid-credentials branch: nothing is retrieved or installed. */
	@Test
	void refusesAWrongPassword(@TempDir Path work) throws Exception {
		ControlServer control = new ControlServer(fixture.controlDirectory().toFile(), port);
		control.start();
		try {
			Properties result = run(work, "login=alice\npassword=wrong\n");
			assertEquals("2", result.getProperty("code"), result.toString());
			assertTrue(result.getProperty("text").contains("the login and password were not accepted"), result.toString());
			assertTrue(!Files.exists(work.resolve("base/Common/plugins")));
		} finally {
			control.stop();
		}
	}

	/**
	 * Invitation inv-1 is retrieved, alice accepts it signing in, and its blueprint rb-1 is installed
	 * from the site it names.
	 */
	@Test
	void installsAnInvitation(@TempDir Path work) throws Exception {
		ControlServer control = new ControlServer(fixture.controlDirectory().toFile(), port);
		control.start();
		try {
			Properties result = run(work, acceptSettings, List.of("-Dcom.privavik.pulse.client.accept.invite.id=inv-1"), "login=alice\npassword=secret\n");
			assertEquals("0", result.getProperty("code"), result.toString());
			assertTrue(Files.isRegularFile(work.resolve("base/Common/plugins/example.two_1.0.0.jar")));
			assertTrue(Files.readString(fixture.controlDirectory().resolve("invitations.xml")).contains("accepted_by=\"alice\""));
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, invitation inv-1 is retrieved and welcomed; alice signs in accepting it, and its
	 * blueprint is downloaded and installed.
	 */
	@Test
	void acceptsAnInvitationInTheWindow(@TempDir Path work) throws Exception {
		Path data = copy(fixture.controlDirectory(), work.resolve("control"));
		ControlServer control = new ControlServer(data.toFile(), port);
		control.start();
		try (InstallerProcess installer = new InstallerProcess(work, acceptSettings,
				List.of("-Dcom.privavik.pulse.client.accept.invite.id=inv-1", "-Duser.home=" + Files.createDirectories(work.resolve("home"))),
				WizardDriver.class, "page:AcceptInviteWelcomePage", "next", "page:RequestAcceptInviteCredentialsLoginPage", "password:secret",
				"next", "page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next",
				"page:ConfirmSoftwareDownloadsPage", "next", "page:InstallSuccessPage|InstallSuccessWithWarningsPage", "next", "end")) {
			String output = installer.finish();
			assertTrue(output.contains("step end"), output);
			assertTrue(Files.readString(data.resolve("invitations.xml")).contains("accepted_by=\"alice\""), output);
			assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.two_1.0.0.jar")), output);
		} finally {
			control.stop();
		}
	}

	/**
	 * An invitation the server does not hold: on the window's offer of help the user sends the
	 * support bundle with an address and notes, and the control server keeps it.
	 */
	@Test
	void sendsASupportBundle(@TempDir Path work) throws Exception {
		ControlServer control = new ControlServer(fixture.controlDirectory().toFile(), port);
		control.start();
		try (InstallerProcess installer = new InstallerProcess(work, acceptSettings,
				List.of("-Dcom.privavik.pulse.client.accept.invite.id=inv-404", "-Duser.home=" + Files.createDirectories(work.resolve("home"))),
				WizardDriver.class, "page:OfferHelpPage", "fill:alice@example.com",
				"fill:The invitation from Bob could not be found; the link was in his mail.", "click:Send",
				"page:SupportBundleUploadSuccessPage")) {
			String output = installer.finish();
			Path support = fixture.controlDirectory().resolve("support/1");
			assertTrue(Files.isRegularFile(support.resolve("bundle.zip")), output);
			assertTrue(Files.readString(support.resolve("message.txt")).contains("the link was in his mail"), output);
			assertTrue(Files.readString(support.resolve("upload.properties")).contains("alice@example.com"), output);
			// the environment part: the virus scanners looked up through the platform's registry services
			try (ZipFile bundle = new ZipFile(support.resolve("bundle.zip").toFile())) {
				String environment = new String(bundle.getInputStream(bundle.getEntry("oneinstall/environment.txt")).readAllBytes());
				assertTrue(environment.contains(" - Not Installed") && !environment.contains("NoClassDefFoundError"), environment);
			}
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, on the system an unattended run installed alice's first profile: her wrong
	 * password shows the sign-in page again; signed in, she chooses her other online profile rb-1-7,
	 * whose software is downloaded and installed.
	 */
	@Test
	void installsAChosenOnlineProfile(@TempDir Path work) throws Exception {
		Path data = copy(fixture.controlDirectory(), work.resolve("control"));
		ControlServer control = new ControlServer(data.toFile(), port);
		control.start();
		try {
			assertEquals("0", run(work, "login=alice\npassword=secret\n").getProperty("code"));
			Files.writeString(data.resolve("blueprints/rb-1-7.xml"), Files.readString(data.resolve("blueprints/rb-1.xml"))
					.replace("id=\"rb-1\"", "id=\"rb-1-7\"").replace("user=\"-1\"", "user=\"1\"").replace("title=\"Example Online\"", "title=\"Alice's example\""));
			String output = attended(work, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice", "password:wrong", "next",
					"page:RequestLoginCredentialsPage", "password:secret", "next", "page:ChooseOnlineProfilePage", "click:Alice's example",
					"next", "page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next",
					"page:ConfirmSoftwareDownloadsPage", "next", "page:GenericProgressPage", "page:InstallSuccessPage|InstallSuccessWithWarningsPage",
					"next", "end");
			assertTrue(output.contains("text TransLabel The login and password were not accepted."), output);
			assertTrue(output.contains("text TransLabel The software is being downloaded."), output);
			assertTrue(output.contains("step end"), output);
			try (Stream<Path> profiles = Files.list(work.resolve("base/Common/configuration/org.eclipse.equinox.p2.engine/profileRegistry"))) {
				assertTrue(profiles.anyMatch(profile -> profile.getFileName().toString().contains("rb-1-7")), output);
			}
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, the blueprint's newer build (internal.version 2.0.0) on the system where alice's
	 * profile of its 1.0.0 build is installed: signed in, her profile is upgraded, example.one 2.0.0
	 * downloaded from the site that now holds it.
	 */
	@Test
	void upgradesAnOnlineProfile(@TempDir Path work) throws Exception {
		ControlServer control = control(work, upgradeSite);
		try {
			assertEquals("0", run(work, "login=alice\npassword=secret\n").getProperty("code"));
			OnlineInstallerFixture.addBuild(shared.resolve("upgrade-site"), "2.0.0");
			String output = attended(work, upgradeSettings, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice",
					"password:secret", "next", "page:ConfirmSoftwareDownloadsPage", "next", "page:GenericProgressPage",
					"page:InstallSuccessPage|InstallSuccessWithWarningsPage", "next", "end");
			assertTrue(output.contains("Running module [pulse.upgrade.progress]"), output);
			assertTrue(output.contains("step end"), output);
			assertTrue(Files.isRegularFile(work.resolve("base/Common/plugins/example.one_2.0.0.jar")), output);
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, nothing answers at the installer's server: the network page asks for a proxy;
	 * once the server answers, Next checks again through the proxy given (loopback is reached
	 * directly) and the sign-in follows.
	 */
	@Test
	void asksForNetworkSettings(@TempDir Path work) throws Exception {
		Path answering = work.resolve("answering");
		ControlServer control = new ControlServer(fixture.controlDirectory().toFile(), port);
		try (InstallerProcess installer = attendedProcess(work, attendedSettings, "page:WelcomePage", "next", "page:ConfigureSimpleNetworkSettingsPage",
				"fill:proxy.example", "spin:3128", "wait:" + answering, "next", "page:RequestLoginCredentialsPage")) {
			Path out = installer.work.resolve("installer.out");
			for (int i = 0; i < 600 && !(Files.exists(out) && Files.readString(out).contains("step page:ConfigureSimpleNetworkSettingsPage")); i++)
				Thread.sleep(200);
			control.start();
			Files.createFile(answering);
			String output = installer.finish();
			assertTrue(output.contains("step page:RequestLoginCredentialsPage"), output);
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, the update site is gone when the download starts: the download error page, and
	 * its details lead to the offer of help.
	 */
	@Test
	void offersHelpWhenTheDownloadFails(@TempDir Path work) throws Exception {
		HttpServer site = OnlineInstallerFixture.serve(shared.resolve("site"));
		Path gone = work.resolve("gone");
		ControlServer control = control(work, site);
		try (InstallerProcess installer = attendedProcess(work, attendedSettings, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice",
				"password:secret", "next", "page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next",
				"page:ConfirmSoftwareDownloadsPage", "wait:" + gone, "next", "page:GenericErrorPage", "click:Details",
				"page:OfferHelpWithBackPage")) {
			Path out = installer.work.resolve("installer.out");
			for (int i = 0; i < 600 && !(Files.exists(out) && Files.readString(out).contains("step page:ConfirmSoftwareDownloadsPage")); i++)
				Thread.sleep(200);
			site.stop(0);
			Files.createFile(gone);
			String output = installer.finish();
			assertTrue(output.contains("text TransLabel The software could not be downloaded."), output);
			assertTrue(output.contains("step page:OfferHelpWithBackPage"), output);
		} finally {
			control.stop();
		}
	}

	/**
	 * A hybrid installer in the window: example.two, which it carries, is copied from its artifact
	 * bin (checked against the bin's MD5, as the .run hands it on); only example.one is downloaded.
	 */
	@Test
	void installsBundledAndOnlineArtifacts(@TempDir Path work) throws Exception {
		Path bin = shared.resolve("hybrid/artifacts.bin");
		String digest = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(bin)));
		ControlServer control = new ControlServer(copy(fixture.controlDirectory(), work.resolve("control")).toFile(), port);
		control.start();
		try (InstallerProcess installer = new InstallerProcess(work, hybridSettings, List.of("-Duser.home=" + Files.createDirectories(work.resolve("home")),
				"-Dpulse.artifact.bin.path=" + bin, "-Dpulse.integrity.digest.artifacts=" + digest), WizardDriver.class, "page:WelcomePage", "next",
				"page:RequestLoginCredentialsPage", "fill:alice", "password:secret", "next", "page:DirectorySelectionForProfilePage",
				"text:" + work.resolve("apps/example"), "next", "page:ConfirmSoftwareDownloadsPage", "next",
				"page:InstallSuccessPage|InstallSuccessWithWarningsPage", "next", "end")) {
			String output = installer.finish();
			assertTrue(output.contains("step end"), output);
			String plan = output.substring(output.indexOf("Download plan to be performed"), output.indexOf("INFO@DownloadArtifactsProcessor.logOperands"));
			assertTrue(plan.contains("[R]example.one 1.0.0") && !plan.contains("[R]example.two"), plan);
			assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.one_1.0.0.jar")), output);
			assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.two_1.0.0.jar")), output);
		} finally {
			control.stop();
		}
	}

	/**
	 * In the window, the control server's blueprint requires installer content of another version
	 * than this installer's own (pulse.onemeta.linux 2.0.0; this one is 1.0.0), which its site lists
	 * but does not carry: the installer is out of date, and its page says so.
	 */
	@Test
	void showsAnObsoleteInstaller(@TempDir Path work) throws Exception {
		Path root = copy(shared.resolve("site"), work.resolve("site"));
		Files.writeString(root.resolve("content.xml"), Files.readString(root.resolve("content.xml"))
				.replace("<units size='2'>", "<units size='3'>\n" + OnlineInstallerFixture.unit("pulse.onemeta.linux", "2.0.0")));
		HttpServer site = OnlineInstallerFixture.serve(root);
		String siteURL = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		Path data = copy(fixture.controlDirectory(), work.resolve("control"));
		Files.writeString(data.resolve("blueprints/rb-1.xml"), Files.readString(data.resolve("blueprints/rb-1.xml")).replace(fixture.siteURL, siteURL)
				.replace("  </scope>", "  <requirement namespace=\"org.eclipse.equinox.p2.iu\" name=\"pulse.onemeta.linux\" range=\"[2.0.0,2.0.0]\" site=\""
						+ siteURL + "\"/>\n  </scope>"));
		ControlServer control = new ControlServer(data.toFile(), port);
		control.start();
		try {
			String output = attended(work, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice", "password:secret", "next",
					"page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next", "page:ConfirmSoftwareDownloadsPage",
					"next", "page:GenericErrorPage");
			assertTrue(output.contains("text TransLabel This installer is out of date: get a new one."), output);
		} finally {
			control.stop();
			site.stop(0);
		}
	}

	/**
	 * In the window, the first bundle's download fails and the next one hangs: the progress page
	 * tells that the download has stalled, and its Investigate button shows the stall's page.
	 */
	@Test
	void investigatesAStalledDownload(@TempDir Path work) throws Exception {
		Path root = shared.resolve("site");
		Path stalled = work.resolve("stalled");
		java.util.concurrent.atomic.AtomicInteger jars = new java.util.concurrent.atomic.AtomicInteger();
		HttpServer site = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean jar = file.startsWith(root.resolve("plugins"));
			if (jar && jars.incrementAndGet() > 1) {
				// the second bundle's download hangs until the test ends
				Files.createFile(stalled);
				try {
					Thread.sleep(120000);
				} catch (InterruptedException e) {
				}
			}
			boolean found = !(jar && jars.get() == 1) && file.startsWith(root) && Files.isRegularFile(file);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
			if (found) {
				try (java.io.OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
			exchange.close();
		});
		site.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		site.start();
		ControlServer control = control(work, site);
		try {
			String output = attended(work, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice", "password:secret", "next",
					"page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next", "page:ConfirmSoftwareDownloadsPage",
					"next", "wait:" + stalled, "page:GenericProgressPage", "click:Investigate", "page:GenericErrorPage");
			assertTrue(output.contains("text TransButton Investigate"), output);
			assertTrue(output.contains("text TransLabel The download makes no progress."), output);
		} finally {
			control.stop();
			site.stop(0);
		}
	}

	/**
	 * In the window, the update site asks for HTTP basic credentials: the site sign-in page, answered
	 * with the right ones, lets the software be downloaded and installed.
	 */
	@Test
	void signsInToTheSite(@TempDir Path work) throws Exception {
		HttpServer site = OnlineInstallerFixture.serve(shared.resolve("site"), "carol", "site-pass");
		ControlServer control = control(work, site);
		try {
			String output = attended(work, "page:WelcomePage", "next", "page:RequestLoginCredentialsPage", "fill:alice",
					"password:secret", "next", "page:AuthenticationCallbackPage", "fill:carol", "password:site-pass", "next",
					"page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next",
					"page:ConfirmSoftwareDownloadsPage", "next", "page:InstallSuccessPage|InstallSuccessWithWarningsPage", "next", "end");
			assertTrue(output.contains("step end"), output);
			assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.two_1.0.0.jar")), output);
		} finally {
			control.stop();
			site.stop(0);
		}
	}

	/**
	 * An external lineup's installer in the window: the lineup file given on its welcome page, the
	 * control server lets its guid be used here, and what it requires is installed from its site.
	 */
	@Test
	void installsAnExternalLineup(@TempDir Path work) throws Exception {
		Path lineup = lineup(work);
		ControlServer control = new ControlServer(work.resolve("control").toFile(), port);
		control.start();
		try (InstallerProcess installer = new InstallerProcess(work, lineupSettings,
				List.of("-Duser.home=" + Files.createDirectories(work.resolve("home"))), WizardDriver.class, "page:WelcomeExternalLineupPage",
				"text:" + lineup.toUri(), "next", "page:DirectorySelectionForProfilePage", "text:" + work.resolve("apps/example"), "next",
				"page:ConfirmSoftwareDownloadsPage", "next", "page:InstallSuccessPage|InstallSuccessWithWarningsPage", "next", "end")) {
			String output = installer.finish();
			assertTrue(output.contains("step end"), output);
			assertTrue(Files.isRegularFile(work.resolve("home/Example/Common/plugins/example.two_1.0.0.jar")), output);
		} finally {
			control.stop();
		}
	}

	/** Unattended, the lineup the response file's external.lineup.uri names is installed. */
	@Test
	void installsAnExternalLineupUnattended(@TempDir Path work) throws Exception {
		Path lineup = lineup(work);
		ControlServer control = new ControlServer(work.resolve("control").toFile(), port);
		control.start();
		try {
			Properties result = run(work, lineupSettings, List.of(), "external.lineup.uri=" + lineup.toUri() + "\n");
			assertEquals("0", result.getProperty("code"), result.toString());
			assertTrue(Files.isRegularFile(work.resolve("base/Common/plugins/example.two_1.0.0.jar")));
		} finally {
			control.stop();
		}
	}

	/** The control server's data in work/control, where guid example-online may be used; the lineup file. */
	private static Path lineup(Path work) throws Exception {
		Path data = copy(fixture.controlDirectory(), work.resolve("control"));
		Files.writeString(data.resolve("lineups.xml"), "<lineups><lineup guid=\"example-online\" blueprint=\"rb-1\"/></lineups>");
		return Files.writeString(work.resolve("example.oneinstall"), OnlineInstallerFixture.LINEUP.formatted(fixture.siteURL));
	}

	/**
	 * An online plug-in installer puts the plug-in into the p2 profile of the IDE the response file
	 * names, an IDE that knows the site: the unit it carries and what that requires from the site
	 * are planned, its bundle copied from the installer's artifact bin and the other downloaded.
	 */
	@Test
	void installsAPluginIntoAnExistingIde(@TempDir Path work) throws Exception {
		Path eclipse = InstallerFixture.eclipse(work.resolve("eclipse"), true);
		String key = "repositories/" + fixture.siteURL.replace(":", "\\:").replace('/', '_');
		Files.writeString(Files.createDirectories(eclipse.resolve("p2/org.eclipse.equinox.p2.engine/.settings"))
				.resolve("org.eclipse.equinox.p2.metadata.repository.prefs"), "eclipse.preferences.version=1\n" + key + "/enabled=true\n"
				+ key + "/isSystem=false\n" + key + "/uri=" + fixture.siteURL.replace(":", "\\:") + "\n");
		Properties result = run(work, pluginSettings, List.of("-Dpulse.artifact.bin.path=" + shared.resolve("plugin.bin")),
				"eclipse.target.for.plugin.install=" + eclipse + "\n");
		assertEquals("0", result.getProperty("code"), result.toString());
		assertTrue(Files.isRegularFile(eclipse.resolve("plugins/example.one_1.0.0.jar")), result.toString());
		assertTrue(Files.isRegularFile(eclipse.resolve("plugins/example.two_1.0.0.jar")), result.toString());
	}

	/** Nothing answers at the installer's server: the check fails with the code's message. */
	@Test
	void failsWhereNoServerAnswers(@TempDir Path work) throws Exception {
		Properties result = run(work, "");
		assertEquals("1", result.getProperty("code"), result.toString());
		assertTrue(result.getProperty("log").contains("An error occurred while running [UnattendedCheckNetworkSettingsProcessor]"), result.toString());
		assertTrue(!result.getProperty("log").contains("Running processor [retrieve.online.blueprint"), result.toString());
	}

	/** Runs the attended online installer, playing the steps. */
	private static String attended(Path work, String... steps) throws Exception {
		return attended(work, attendedSettings, steps);
	}

	private static String attended(Path work, Path settings, String... steps) throws Exception {
		try (InstallerProcess installer = attendedProcess(work, settings, steps)) {
			return installer.finish();
		}
	}

	private static InstallerProcess attendedProcess(Path work, Path settings, String... steps) throws Exception {
		List<String> properties = new ArrayList<>(List.of("-Duser.home=" + Files.createDirectories(work.resolve("home"))));
		if (System.getProperty("wizard.screenshots") != null)
			properties.add("-Dwizard.screenshots=" + System.getProperty("wizard.screenshots"));
		return new InstallerProcess(Files.createTempDirectory(work, "run"), settings, properties, WizardDriver.class, steps);
	}

	/** The control server started on a copy of its data in work/control, whose blueprint rb-1 takes its software from site. */
	private ControlServer control(Path work, HttpServer site) throws Exception {
		Path data = copy(fixture.controlDirectory(), work.resolve("control"));
		Files.writeString(data.resolve("blueprints/rb-1.xml"), Files.readString(data.resolve("blueprints/rb-1.xml"))
				.replace(fixture.siteURL, "http://127.0.0.1:" + site.getAddress().getPort() + "/"));
		ControlServer control = new ControlServer(data.toFile(), port);
		control.start();
		return control;
	}

	private static Path copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : files.toList()) {
				Files.copy(file, to.resolve(from.relativize(file).toString()));
			}
		}
		return to;
	}

	private static boolean contains(String bundle, String entry) throws Exception {
		try (JarFile jar = new JarFile("target/installer/plugins/" + bundle)) {
			return jar.getEntry(entry) != null;
		}
	}

	private static Properties run(Path work, String response) throws Exception {
		return run(work, settings, List.of(), response);
	}

	/** Runs the installer unattended into work/base and gives its result file's code and text. */
	private static Properties run(Path work, Path settings, List<String> properties, String response) throws Exception {
		Path file = work.resolve("response.properties");
		Files.writeString(file, "directory.base=" + work.resolve("base") + "\ndirectory.profile=" + work.resolve("base/example")
				+ "\nresult.file=" + work.resolve("result.txt") + "\n" + response);
		List<String> all = new ArrayList<>(properties);
		all.add("-Duser.home=" + Files.createDirectories(work.resolve("home")));
		try (InstallerProcess installer = new InstallerProcess(work, settings, all, "--unattended", file.toString())) {
			String output = installer.finish();
			Properties result = new Properties();
			String text = Files.exists(work.resolve("result.txt")) ? Files.readString(work.resolve("result.txt")) : output;
			result.setProperty("text", text);
			result.setProperty("code", text.replaceAll("(?s).*Result code: (\\d+).*", "$1"));
			// the log of a run that fails stays in the log directory (a finished install moves it)
			result.setProperty("log", "");
			try (Stream<Path> logs = Files.list(work)) {
				for (Path log : logs.filter(path -> path.getFileName().toString().startsWith("pulse-one-")).toList())
					result.setProperty("log", Files.readString(log));
			}
			return result;
		}
	}
}
