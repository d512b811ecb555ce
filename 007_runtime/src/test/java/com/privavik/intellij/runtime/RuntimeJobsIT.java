/*
 * Runs the plug-in's start-up, notification, update-check and sync jobs end to end against an IDE
 * host process and a delivery server process. One server is started for the whole class on written
 * package data and shared by all tests. Each test builds its own IDE home under a per-test temp
 * folder with home() and may seed the preferences of an earlier start. It then starts the host and
 * watches its balloon layout. The feed field is set by home() and read by sync(), so home() must
 * run first in a test. All waiting is done by polling in waitFor, which fails the test after 20
 * seconds.
 */
package com.privavik.intellij.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.intellij.runtime.sync.ConnectivityCheck;
import com.privavik.intellij.runtime.sync.SyncPackageWorkJob;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageNotification;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.IdePackageData;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.idea.StandInHost;
import com.intellij.openapi.updateSettings.impl.UpdateChecker;
import com.intellij.ui.BalloonImpl;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's jobs on the IDE stand-in, started as the IDE starts it: from its plugin.xml, on an
 * IDE home that holds the package's metadata (007_runtime/src/test/resources/ide). The IDE's main
 * window needs a display (.ci/run starts Xvfb). The update check and the sync ask the server
 * started as the README says (target/server), on the data of an IDE package promoted as 1.1 (032's
 * IdePackageData) whose diff lists 1.0.
 */
class RuntimeJobsIT {

	/**
	 * Path of the update feed for an IDE at 1.0; home() appends it to the server URL, and the sync
	 * test appends it to a closed port.
	 */
	private static final String FEED_PATH = "/ws/user/intellij/updates/ide-pkg/1.0";

	/**
	 * Static, so one folder holds the server's data for all tests, while temp is made anew by
	 * JUnit for each test.
	 */
	@TempDir
	static Path data;

	/**
	 * Stays null if startServer stopped before creating it, which is why stopServer checks it.
	 */
	private static DeliveryServerProcess server;

	@TempDir
	Path temp;

	/**
	 * Set by home(); earlierStart and the tests resolve files under it.
	 */
	private File home;
	/**
	 * The full feed URL as home() builds it; the sync test replaces it before its second sync, and
	 * sync() reads whatever it holds at call time.
	 */
	private String feed;

	@BeforeAll
	static void startServer() throws Exception {
		// Aborts the whole class without a display, before any data is written or any server
		// started.
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the IDE's window needs a display");
		IdePackageData.write(data);
		// Adds to the written package data a diff for 1.1 that lists 1.0; the update test relies
		// on it to be offered a build at 1.0.
		Files.writeString(data.resolve("artifacts/promoted-packages/ide-pkg/1.1/jetbrains-package-diff.xml"),
				"<jetbrains-package-diff version=\"1.1.0\"><packages><diff version=\"1.0.0\"/></packages></jetbrains-package-diff>");
		// The server writes its log into the data folder, next to the package data it serves.
		server = new DeliveryServerProcess(data, data.resolve("server.log"));
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		if (server != null) {
			server.close();
		}
	}

	/**
	 * An IDE home with the plug-in (its plugin.xml, the package's resources) and the IDE's
	 * bin/idea.properties pointing its update feed at the given server.
	 */
	private File home(String server) throws IOException {
		// A path relative to the working directory, so the tests expect to be run from the
		// repository root.
		Path source = Path.of("007_runtime/src/test/resources/ide");
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields a directory before its contents, so each directory exists before
			// files are copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = temp.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.createDirectories(temp.resolve("plugins/sdc-runtime/META-INF"));
		// The descriptor comes from the module itself rather than the test resources, so the host
		// loads the plug-in as the module declares it.
		Files.copy(Path.of("007_runtime/META-INF/plugin.xml"), temp.resolve("plugins/sdc-runtime/META-INF/plugin.xml"));
		Files.createDirectories(temp.resolve("bin"));
		feed = server + FEED_PATH;
		// idea.config.path keeps the IDE configuration inside this test's temp home, so settings
		// imported in one test stay in its own folder.
		Files.writeString(temp.resolve("bin/idea.properties"),
				"idea.config.path=" + temp.resolve("config") + "\nidea.updates.url=" + feed + "\n");
		home = temp.toFile();
		return home;
	}

	/**
	 * What an earlier start left: the workspace configuration applied and the package's
	 * notifications shown.
	 */
	private void earlierStart(boolean notificationsShown) throws IOException {
		// These properties give the services called in this JVM the same home and config folder
		// that idea.properties gives the host.
		System.setProperty("idea.home.path", home.getPath());
		System.setProperty("idea.config.path", new File(home, "config").getPath());
		DeliveryIntellijUpdateServices services = DeliveryIntellijUpdateServices.getInstance();
		// Recording the bundled settings archive as applied means the host offers no workspace
		// setup, so the first balloon is a notification or an update.
		services.updateAppliedConfigurationPreference(new File(home, "plugins/sdc-runtime/resources/workspace/settings.jar"));
		BundledDeliveryPackage current = services.getDeliveryPackage(ConfigurationVersion.CURRENT);
		// With false the loop runs over an empty set and the notifications remain to be shown;
		// with true every notification is recorded, so none takes a balloon.
		for (BundledDeliveryPackageNotification notification : notificationsShown ? current.getNotifications()
				: java.util.Collections.<BundledDeliveryPackageNotification>emptySet()) {
			services.updateLastShownNotificationPreference(current, notification);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline counts from the first poll; the condition is checked every 50 ms, and the
		// assert fails the test once 20 seconds have passed.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	private static BalloonImpl balloon(StandInHost host, int number) throws InterruptedException {
		// Balloons count from 1 in layout order: number 2 waits until at least two exist and
		// returns the one at index 1.
		waitFor(() -> host.getBalloonLayout().getBalloons().size() >= number);
		return (BalloonImpl) host.getBalloonLayout().getBalloons().get(number - 1);
	}

	@Test
	void startUpTakesTheProfileLockAndOffersWorkspaceSetup() throws Exception {
		// This test does not use the delivery server.
		home("http://127.0.0.1:9");
		StandInHost host = StandInHost.start(home);
		try {
			// Without earlierStart no configuration is recorded as applied, so the first balloon
			// is the workspace setup offer.
			BalloonImpl setup = balloon(host, 1);
			assertEquals("Setup Workspace", setup.getNotification().getTitle());

			// A second JVM on the same class path checks the profile lock of the same home while
			// the host holds it; merging error into output lets the test read every message.
			Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), SecondStart.class.getName(), home.getPath()).redirectErrorStream(true).start();
			String seen = new String(second.getInputStream().readAllBytes());
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));
			assertTrue(seen.contains("Profile is currently running"), seen);

			// Clicking the balloon's first action imports the workspace settings into the home's
			// config folder; after that the current settings can no longer be applied.
			StandInHost.click(setup.getNotification(), 1);
			assertTrue(new File(home, "config/options/editor.xml").isFile());
			DeliveryIntellijUpdateServices services = DeliveryIntellijUpdateServices.getInstance();
			BundledDeliveryPackage current = services.getDeliveryPackage(ConfigurationVersion.CURRENT);
			assertFalse(services.canApplyConfiguration(services.getSettingsFile(current, ConfigurationVersion.CURRENT), current));
		} finally {
			host.stop();
		}
	}

	/**
	 * A second start of the package on the same IDE home: it looks for other live locks.
	 */
	public static class SecondStart {
		public static void main(String[] args) throws Exception {
			// Prints the lock check's message to standard output, where the parent test reads it.
			System.out.println(ProfileLock.getProfileLock(new File(args[0]), ProfileLock.REASON_RUNNING).verifyOnlyLock().getMessage());
		}
	}

	@Test
	void packageNotificationsAreShownOnceAndTheirLinksOpenTheBrowser() throws Exception {
		home("http://127.0.0.1:9");
		// No notification is recorded as shown, so both appear in order, as balloons 1 and 2.
		earlierStart(false);
		StandInHost host = StandInHost.start(home);
		try {
			String[] links = { "https://example.org/welcome", "https://example.org/training" };
			String[] titles = { "Welcome", "Training" };
			for (int i = 0; i < 2; i++) {
				BalloonImpl balloon = balloon(host, i + 1);
				assertEquals(titles[i], balloon.getNotification().getTitle());
				StandInHost.click(balloon.getNotification(), 1);
				// Only the last browsed URI is compared, so the click just made is what counts.
				java.util.List<URI> browsed = BrowserLauncher.getInstance().getBrowsed();
				assertEquals(URI.create(links[i]), browsed.get(browsed.size() - 1));
				// the worker records the notification as shown, then waits for its balloon to close
				String shown = "delivery.notification.ide-pkg." + (i + 1);
				waitFor(() -> DeliveryIntellijUpdateServices.getInstance().readPropertiesConfigFile().containsKey(shown));
				// The pause lets the worker reach its wait on the balloon, as the comment above
				// describes, before the balloon is hidden.
				Thread.sleep(300);
				balloon.hide();
			}
		} finally {
			host.stop();
		}
		// A new start on the same home reads the recorded preferences; two seconds later it must
		// still show no balloon.
		StandInHost again = StandInHost.start(home);
		try {
			Thread.sleep(2000);
			assertTrue(again.getBalloonLayout().getBalloons().isEmpty());
		} finally {
			again.stop();
		}
	}

	private static void check(DeliveryCheckForUpdatesWorker worker) throws InterruptedException {
		// The job's done event counts the latch down whatever the job's result; the wait is
		// bounded at 60 seconds.
		CountDownLatch done = new CountDownLatch(1);
		worker.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				done.countDown();
			}
		});
		worker.schedule();
		assertTrue(done.await(60, TimeUnit.SECONDS));
		worker.cancel();
	}

	/**
	 * The server's feed: the IDE at 1.0 is offered the next build, the IDE at 1.1 nothing.
	 */
	@Test
	void updateCheckShowsANewerBuildWithItsApplyLink() throws Exception {
		// Here the home points at the shared server, and earlierStart(true) removes setup and
		// notification balloons, so the update balloon comes first.
		home(server.getURL(""));
		earlierStart(true);
		StandInHost host = StandInHost.start(home);
		try {
			check(new DeliveryCheckForUpdatesWorker());
			BalloonImpl update = balloon(host, 1);
			assertEquals("Updates Available", update.getNotification().getTitle());
			// Clicking the balloon's action must make exactly one more request through
			// UpdateChecker.
			int requests = UpdateChecker.getRequests();
			StandInHost.click(update.getNotification(), 1);
			assertEquals(requests + 1, UpdateChecker.getRequests());

			// The feed for 1.1 offers nothing, so a second check must add no balloon and the count
			// stays at 1.
			System.setProperty("idea.updates.url", server.getURL("/ws/user/intellij/updates/ide-pkg/1.1"));
			check(new DeliveryCheckForUpdatesWorker());
			Thread.sleep(500);
			assertEquals(1, host.getBalloonLayout().getBalloons().size());
		} finally {
			host.stop();
		}
	}

	private IStatus sync() throws Exception {
		// Builds its job from the current feed field, so reassigning feed moves the next sync to
		// another address.
		SyncPackageWorkJob sync = new SyncPackageWorkJob(URI.create(feed));
		ConnectivityCheck check = new ConnectivityCheck();
		check.addWork(sync);
		// Waits up to 60000 ms for the connectivity check of this single work item, then returns
		// that item's status.
		check.checkConnectivity(60000, sync, new NullProgressMonitor());
		return check.getStatus(sync);
	}

	/**
	 * The feed answers the package's work with its channel XML, which holds no metadata files: the
	 * sync succeeds and keeps nothing in latest/.
	 */
	@Test
	void syncPostsThePackageWorkAndReportsTheServerDown() throws Exception {
		home(server.getURL(""));
		earlierStart(true);
		assertTrue(sync().isOK());
		assertFalse(new File(home, "plugins/sdc-runtime/latest").exists());

		String down;
		// Opening and closing a socket on port 0 yields a port that was just free; the loop draws
		// again while the URL contains the text 407.
		do {
			try (ServerSocket socket = new ServerSocket(0)) {
				down = "http://127.0.0.1:" + socket.getLocalPort();
			}
		} while (down.contains("407"));
		feed = down + FEED_PATH;
		IStatus status = sync();
		// With no server answering, the sync must return an error status with exactly this code
		// and message.
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(408, status.getCode());
		assertEquals("The server is not currently available", status.getMessage());
	}
}
