/*
 * Integration tests that start a delivery server process on a temporary data directory and drive
 * its admin web services through a client. Each test prepares the server's input first: seeded
 * files, a database, or an extension argument. It then signs in through login, which RSA-encrypts
 * the password with the key that publicKey fetches from the server. The authentication key in the
 * answer is set on the client and carries the later requests. Try-with-resources stops the server
 * before each test returns.
 */
package com.privavik.pulse.server.delivery.ws.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.pulse.server.delivery.ws.MariaDB;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Base64;
import java.util.SortedSet;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.xml.sax.InputSource;

/**
 * Admin sign-in and user administration against the started server, its first administrator put
 * in the data directory as the README says.
 */
public class AdminServicesIT {

	@Test
	void adminSignsInAndAdministersUsers(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"1\"/></admins>");
		Files.writeString(config.resolveSibling("users.xml"), "<users><user id=\"admin\" name=\"Admin\" created-on=\"1\"/></users>");
		// The stored value is the hex MD5 of the password followed by a fixed suffix, which is why
		// the logins below send plain "secret1".
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, logDir.resolve("server.log"))) {
			DeliveryWebServiceClient client = client(server);
			PublicKey key = publicKey(server);

			// Status codes are compared, not messages, so wording changes on the server do not
			// break these two checks.
			assertEquals(AdminLoginResponse.AdminLoginError.INVALID_PASSWORD.code(), login(client, key, "admin", "wrong").getStatus().getCode());
			// An empty user name is answered as an unknown user, not as a wrong password.
			assertEquals(AdminLoginResponse.AdminLoginError.INVALID_USER.code(), login(client, key, "", "secret1").getStatus().getCode());
			// "Admin" is accepted here although the id written above is lower case "admin".
			AdminLoginResponse ok = login(client, key, "Admin", "secret1");
			assertTrue(ok.getStatus().isOK() && ok.isSystemAdmin());
			assertNotNull(ok.getAuthentication().getKey());

			AuthenticationKey forged = new AuthenticationKey();
			forged.setUser("admin");
			// Dropping two characters and appending "00" keeps the key's length but changes its
			// content, so only a content check can reject it.
			forged.setKey(ok.getAuthentication().getKey().substring(2) + "00");
			client.setAuthentication(forged);
			// The rejected key surfaces on the client as a thrown WebServiceException, not as a
			// failed status.
			assertThrows(WebServiceException.class, () -> search(client, "carol"));

			// The genuine key must be restored before the user requests, or each of them would
			// fail like the search above.
			client.setAuthentication(ok.getAuthentication());
			CreateUserRequest create = new CreateUserRequest();
			create.setUserID("carol");
			create.setUserName("Carol");
			// An empty password must be refused; the same request object is then sent again with
			// "x".
			create.setPassword("");
			assertFalse(client.invoke(create).getStatus().isOK(), "a user without a password is not created");
			create.setPassword("x");
			assertTrue(client.invoke(create).getStatus().isOK());
			assertTrue(login(client, key, "carol", "x").getStatus().isOK(), "a created user signs in with her password");
			// The query "car" finds "carol", so the search matches at least on a prefix.
			assertEquals("Carol", search(client, "car").first().getUser().getName());

			EditUserRequest edit = new EditUserRequest();
			edit.setID("carol");
			edit.setName("Caroline");
			edit.setPassword("y");
			assertTrue(client.invoke(edit).getStatus().isOK());
			assertTrue(login(client, key, "carol", "y").getStatus().isOK(), "an edited user signs in with her new password");
			assertEquals("Caroline", search(client, "carol").first().getUser().getName());
			// The administrator's password change is a request separate from the edit, checked by
			// signing in with the third password.
			AdminChangePasswordRequest change = new AdminChangePasswordRequest();
			change.setUsername("carol");
			change.setPassword("z");
			assertTrue(client.invoke(change).getStatus().isOK());
			assertTrue(login(client, key, "carol", "z").getStatus().isOK(), "a user signs in with the password an administrator set");

			DeleteUserRequest delete = new DeleteUserRequest();
			delete.setUsername("carol");
			assertTrue(client.invoke(delete).getStatus().isOK());
			SortedSet<ResolvedUser> left = search(client, "carol");
			// After the delete, the answer may lack the users collection entirely, so both null
			// and empty count as no match.
			assertTrue(left == null || left.isEmpty(), "an empty answer carries no user element");
		}
	}

	@Test
	void firstAdministratorOfANewServerSignsIn(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		Path config = Files.createDirectories(dataDir.resolve("system-config/private"));
		Files.writeString(config.resolveSibling("admins.xml"), "<admins><admin id=\"admin\" created-on=\"0\"/></admins>");
		Files.writeString(config.resolve("passwords"),
				"admin=" + BinarySignatureService.calculateHexedMD5("seighq2jmw4iaz5ra".getBytes(StandardCharsets.UTF_8)) + "\n");
		// the metrics migrations need the database: without it the migrations run again at the next start
		try (MariaDB db = new MariaDB();
				DeliveryServerProcess server = new DeliveryServerProcess(dataDir, logDir.resolve("server.log"), db.serverProperties())) {
			DeliveryWebServiceClient client = client(server);
			AdminLoginResponse ok = login(client, publicKey(server), "admin", "secret1");
			// The status text is the failure message, so a failed sign-in shows the server's
			// reason.
			assertTrue(ok.getStatus().isOK() && ok.isSystemAdmin(), String.valueOf(ok.getStatus()));
			// the console's first sync of an empty meta area gets its empty index
			client.setAuthentication(ok.getAuthentication());
			// The returned stream is read as a zip archive; closing the ZipInputStream closes that
			// stream too.
			try (ZipInputStream area = new ZipInputStream(client.invoke(new RetrieveMetaAreaRequest()).getStream())) {
				assertEquals("dir.sync.meta", area.getNextEntry().getName());
			}
		}
		// Read only after the server stopped; users.xml was not written by this test, so the
		// server created it with the administrator.
		assertTrue(Files.readString(dataDir.resolve("system-config/users.xml")).contains("id=\"admin\""));
		// The migrations are recorded as run, so the next start does not run them again.
		assertTrue(Files.readString(dataDir.resolve("system-config/migration.xml")).contains("last-run-version=\"1.0.0\""));
	}

	@Test
	void externalUsersComeFromTheContributedExtension(@TempDir Path dataDir, @TempDir Path logDir) throws Exception {
		// No files are seeded; the extra argument is the only source of the bob users checked
		// below.
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, logDir.resolve("server.log"), "com.example.jar")) {
			DeliveryWebServiceClient client = client(server);
			PublicKey key = publicKey(server);
			IStatus wrong = login(client, key, "bob3", "password4").getStatus();
			// The message names the user whose password failed.
			assertEquals("Invalid password for bob3", wrong.getMessage());
			AdminLoginResponse bob1 = login(client, key, "bob1", "password1");
			assertTrue(bob1.getStatus().isOK() && bob1.isSystemAdmin());

			client.setAuthentication(bob1.getAuthentication());
			SortedSet<ResolvedUser> bobs = search(client, "bob*");
			// The "bob*" query matches all 50 users, and the first in the set's order is "The Bob
			// number 0".
			assertEquals(50, bobs.size());
			assertEquals("The Bob number 0", bobs.first().getUser().getName());
			assertTrue(login(client, key, "bob7", "password7").getStatus().isOK());
		}
	}

	/**
	 * Builds a client for the server's local HTTP port; the version it sets is reported with its
	 * requests.
	 */
	public static DeliveryWebServiceClient client(DeliveryServerProcess server) {
		DeliveryWebServiceClient client = DeliveryWebServiceClient.clientFor(new MaynstallClient("127.0.0.1", server.getPort(), "http"));
		client.setClientVersion(new Version("4.6.0"));
		return client;
	}

	public static PublicKey publicKey(DeliveryServerProcess server) throws Exception {
		// The answer is XML whose root element's text is the key in Base64.
		String xml = server.get("/ws/admin/auth/public-key");
		String encoded = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
		// The MIME decoder accepts line breaks in the Base64 text; the decoded bytes are a
		// Java-serialized PublicKey read back with ObjectInputStream.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)))) {
			return (PublicKey) in.readObject();
		}
	}

	/**
	 * The password never travels in plain text: its UTF-8 bytes are encrypted with the server's
	 * RSA public key, and the ciphertext is sent as hex in place of the password.
	 */
	public static AdminLoginResponse login(DeliveryWebServiceClient client, PublicKey key, String user, String password) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		AdminLoginRequest request = new AdminLoginRequest();
		request.setUsername(user);
		request.setPassword(BinarySignatureService.convertToHex(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
		return client.invoke(request);
	}

	/**
	 * Returns the users of the answer as they come, which may be null when nothing matched.
	 */
	private static SortedSet<ResolvedUser> search(DeliveryWebServiceClient client, String query) throws Exception {
		SearchForUsersRequest request = new SearchForUsersRequest();
		request.setQuery(query);
		return client.invoke(request).getUsers();
	}
}
