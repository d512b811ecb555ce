package com.privavik.subscriptionmgmt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.server.delivery.ws.DeliveryServerProcess;
import com.privavik.subscriptionmgmt.service.ActivationService;
import com.privavik.subscriptionmgmt.service.ActivationStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Activation requests to the started server's /ws/user/myeclipse/activation.
 */
class ActivationServletIT {

	/**
	 * The server knows only the keys of its installed licences, and a new server has none: the
	 * code is refused with its status, and no server licence can encrypt an answer.
	 */
	@Test
	void unknownCodeIsRefusedWithItsStatus(@TempDir Path dataDir) throws Exception {
		try (DeliveryServerProcess server = new DeliveryServerProcess(dataDir, dataDir.resolve("server.log"))) {
			assertEquals(ActivationStatus.UNKNOWN_CODE + "|" + ActivationService.ERROR_MSG + "\n",
					server.get("/ws/user/myeclipse/activation?code=XQ-R3FC-30080-991231-42&systemId=1234567890123456789&mode=1"));
			assertEquals("alive", server.get("/ws/user/myeclipse/activation?keepalive=true"));
		}
	}
}
