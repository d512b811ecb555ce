/*
 * Checks that a Pulse client request to a server that never answers fails with the configured
 * response timeout instead of hanging. The server socket is bound to a free loopback port and
 * never accepts, so the connection sits queued and no byte comes back.
 */
package com.privavik.pulse2.client.services.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.junit.jupiter.api.Test;

class PulseClientTest {

	/** A server that takes the request and never answers: the call fails at the response timeout. */
	@Test
	void silentServerTimesOut() throws Exception {
		// A registry is created only when none exists, so an existing one is left in place.
		if (RegistryFactory.getRegistry() == null) {
			// no maynstall client is contributed: the default client is used
			IExtensionRegistry extensions = RegistryFactory.createRegistry(null, null, null);
			RegistryFactory.setDefaultRegistryProvider(() -> extensions);
		}
		// The 500 set here is the value the expected message names; the finally block clears it so
		// other tests run with the default.
		System.setProperty("com.privavik.pulse.client.action.response.timeout", "500");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Saved settings are ignored so a proxy from an earlier run cannot take part.
			CommunicationsServices.initialize(URI.create("http://127.0.0.1:" + server.getLocalPort()), null, true);
			PulseClient client = new PulseClient("127.0.0.1", server.getLocalPort(), "http");
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("ping");
			// The ten-second limit stops the test if the response timeout is never applied.
			IOException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> client.execute(request)));
			assertTrue(e.getMessage().startsWith("No response from Pulse server in 500ms"), e.getMessage());
		} finally {
			System.clearProperty("com.privavik.pulse.client.action.response.timeout");
		}
	}
}
