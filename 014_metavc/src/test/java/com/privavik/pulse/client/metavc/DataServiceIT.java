/*
 * Runs the admin console's data service against a real delivery server process. The test prepares
 * the server's data directory with an admin, a password entry and the meta area's sync settings,
 * and signs in two clients: the shared one that DataService uses and a second one that stands for
 * another console. A note is committed twice, synced, read back at its latest and first versions,
 * and reverted to the first. Between these steps the second client checks the event stream for the
 * sync. A raw commit request whose directory leaves the data directory is then refused. The order
 * of steps matters, because each one builds on the server's and the console's state left by the
 * one before.
 */
package com.privavik.pulse.client.metavc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.VersionedRoot;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.server.delivery.ws.admin.AdminServicesIT;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The admin console's data layer against the started server: its meta area synced, a file
 * committed, changed, committed again, read back from the server and reverted to its first
 * version; another console learns of the commits through the events.
 */
class DataServiceIT {

	@Test
	void consoleCommitsRetrievesAndRevertsAFile(@TempDir Path temp) throws Exception {
		Path dataDir = temp.resolve("data");
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"0\"/></admins>");
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
		Files.createDirectories(dataDir.resolve("metavc"));
		Files.writeString(dataDir.resolve("metavc/sync.meta"), "admin.console.policy=vc\nadmin.console.patterns=*\n");
		Path console = temp.resolve("console");
		// The console's local copy of the meta area goes under console, where the assertions read
		// the note back.
		System.setProperty("com.privavik.pulse.delivery.admin.work.path", console.toString());

		// The server process is closed when the try block ends, even after a failed assertion.
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, temp.resolve("server.log"))) {
			// DataService works through this shared client, so it must be signed in before any
			// sync or commit.
			signIn(DeliveryWebServiceClient.getInstance(), server);
			MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient("127.0.0.1", server.getPort(), "http"));
			// A second client, signed in separately, listens for events the way another console
			// would.
			DeliveryWebServiceClient other = signIn(AdminServicesIT.client(server), server);
			IDataService data = DataService.getInstance();
			data.sync(new NullProgressMonitor(), null);
			EventRequest events = new EventRequest();
			events.setNonBlocking(true);
			// A non-blocking request returns at once. Recording its latest sequence id means later
			// polls see only events raised after this point.
			events.setPreviousSequenceID(other.invoke(events).getLatestSequenceID());

			VersionedRoot note = new VersionedRoot(new org.eclipse.core.runtime.Path("metavc/notes/n1"));
			org.eclipse.core.runtime.Path notePath = new org.eclipse.core.runtime.Path("metavc/notes/n1/note.txt");
			// Each commit should create a new version on the server: first 0.1, then 0.2, each
			// stored in a folder named after its version under the root's path.
			commit(data, note, notePath, console, "first");
			commit(data, note, notePath, console, "second");
			assertEquals("second", Files.readString(dataDir.resolve("metavc/notes/n1/0.2/note.txt")));
			// The second console must receive a SyncEvent carrying this console's originator id.
			assertTrue(syncedBy(other, events, data.getOriginatorID()));
			data.sync(new NullProgressMonitor(), null);
			assertEquals("second", Files.readString(console.resolve(notePath.toString())));

			// The local copy now differs from the server, but the latest-version read still
			// returns the server's content. That read takes a path relative to the root, while the
			// versioned read below takes the full path.
			Files.writeString(console.resolve(notePath.toString()), "local change");
			try (InputStream latest = data.getLatestFileFromServer(note, new org.eclipse.core.runtime.Path("note.txt"), new NullProgressMonitor()).getInputStream()) {
				assertEquals("second", new String(latest.readAllBytes(), StandardCharsets.UTF_8));
			}

			try (InputStream first = data.getVersionedFileFromServer(note, notePath, new Version("0.1"), new NullProgressMonitor()).getInputStream()) {
				assertEquals("first", new String(first.readAllBytes(), StandardCharsets.UTF_8));
			}

			// Reverting to 0.1 overwrites the local copy, the local change included, with the
			// first version's content.
			data.revertRootFromServer(note, null, new Version("0.1"), new NullProgressMonitor());
			assertEquals("first", Files.readString(console.resolve(notePath.toString())));

			// a commit must stay within the data directory
			CommitRequest outside = new CommitRequest();
			// The directory is relative to the data directory, so ../outside would land at
			// temp/outside. The sets of files and streams are empty, so only the path is being
			// tested.
			outside.setDirectoryPath("../outside");
			outside.setFilesToWrite(new TreeSet<>());
			outside.setFilesToRemove(new TreeSet<>());
			outside.setStreamProvider(new IBinaryStreamProvider() {
				public Set<String> getStreamNames() {
					return Set.of();
				}

				public InputStream getStreamByName(String name) {
					return null;
				}
			});
			IStatus refused = DeliveryWebServiceClient.getInstance().invoke(outside).getStatus();
			// The refusal is reported as the ZIP_OUTPUT_ERROR code with its message, and nothing
			// is written outside.
			assertEquals(CommitResponse.CommitMetaError.ZIP_OUTPUT_ERROR.code(), refused.getCode());
			assertEquals("Error packaging the contents on the server", refused.getMessage());
			assertFalse(Files.exists(temp.resolve("outside")));
		}
	}

	/**
	 * Writes the content into the console's copy, marks the file as modified, and commits it with
	 * the content as the commit text and admin as the user. The commit must succeed.
	 */
	private static void commit(IDataService data, VersionedRoot root, org.eclipse.core.runtime.Path file, Path console, String content)
			throws Exception {
		Files.createDirectories(console.resolve(file.removeLastSegments(1).toString()));
		Files.writeString(console.resolve(file.toString()), content);
		data.addModifiedLocallyFile(file);
		IStatus status = data.commitLocallyChangedFilesAt(root, content, "admin", new NullProgressMonitor());
		assertTrue(status.isOK(), String.valueOf(status));
	}

	/**
	 * The client version is set before login. The login itself goes through a fresh client from
	 * AdminServicesIT, and the authentication it returns is then given to the client passed in.
	 */
	private static DeliveryWebServiceClient signIn(DeliveryWebServiceClient client, DeliveryServerProcess server) throws Exception {
		client.setClientVersion(new Version("4.6.0"));
		AdminLoginResponse login = AdminServicesIT.login(AdminServicesIT.client(server), AdminServicesIT.publicKey(server), "admin", "secret1");
		assertTrue(login.getStatus().isOK(), String.valueOf(login.getStatus()));
		client.setAuthentication(login.getAuthentication());
		return client;
	}

	/**
	 * Whether the other console hears of a sync by the given originator, as it polls the events
	 * after those it has seen.
	 */
	private static boolean syncedBy(DeliveryWebServiceClient other, EventRequest events, String originator) throws Exception {
		// Switches to blocking polls, so each call waits for new events. There are up to five
		// polls, and each one advances the sequence id so that events already seen are not read
		// again. The shared request stays blocking afterwards.
		events.setNonBlocking(false);
		for (int polls = 0; polls < 5; polls++) {
			EventResponse response = other.invoke(events);
			for (DeliveryEvent event : response.getEvents()) {
				if (event instanceof SyncEvent && originator.equals(((SyncEvent) event).getOriginatorID())) {
					return true;
				}
			}
			events.setPreviousSequenceID(response.getLatestSequenceID());
		}
		return false;
	}
}
