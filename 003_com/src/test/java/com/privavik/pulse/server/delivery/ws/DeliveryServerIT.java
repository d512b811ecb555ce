/*
 * Starts the packed server on an empty temporary data directory and checks its plain GET answers:
 * the installer ping text, an empty user ping, each web service type's mapping path returning its
 * own name (HELPEND excepted), and a 404 for wsadmin under /ws/user.
 */
package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.internal.DeliveryServlets;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryServerIT {

	@Test
	void pingAndMappingPathsAnswer(@TempDir Path dataDir) throws Exception {
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, Path.of("target/delivery-server-it.log"))) {
			assertEquals("I'm alive", server.get("/ws/user/installer/ping"));
			assertEquals("", server.get("/ws/user/ping"));
			for (WSType type : WSType.values()) {
				if (type != WSType.HELPEND) {
					assertEquals(type.name(), server.get(DeliveryServlets.mapping(type)), type.name());
				}
			}
			assertEquals(404, server.status("/ws/user/mapping/wsadmin"));
		}
	}
}
