package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * Opens the client's session with its server: the handshake id that identifies this client
 * installation (made once and kept as pulse.handshake.id in the client properties) goes into the
 * session every request carries, and requests go to the server the client properties name.
 */
public class InitializeMaynstallSession {

	public static final String HANDSHAKE_PROPERTY = "pulse.handshake.id";

	public static final String SERVER_URL_PROPERTY = "com.privavik.pulse.common.server.url";

	private InitializeMaynstallSession() {
	}

	public static synchronized void initialize() throws IOException {
		String handshake = PulseClientProperties.getProperty(HANDSHAKE_PROPERTY);
		if (handshake == null) {
			handshake = UUID.randomUUID().toString();
			PulseClientProperties.setProperty(HANDSHAKE_PROPERTY, handshake);
		}
		MaynstallActionServices services = MaynstallActionServices.getInstance();
		services.getSession().put("_handshake", handshake);
		String server = PulseClientProperties.getProperty(SERVER_URL_PROPERTY);
		if (server != null && services.getMaynstallClient() == null)
			services.setMaynstallClient(new MaynstallClient(new URL(server)));
	}
}
