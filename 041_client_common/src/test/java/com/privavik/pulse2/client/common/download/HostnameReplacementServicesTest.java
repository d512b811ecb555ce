package com.privavik.pulse2.client.common.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HostnameReplacementServicesTest {

	/** Only the host changes: an encoded slash or percent sign stays as it was. */
	@Test
	void keepsTheEncodedPathAndQuery() throws Exception {
		HostnameReplacementServices.setHostnamesToReplace(Map.of("public.example", "inner.example"));
		try {
			assertEquals(new URI("http://inner.example:8080/repo/a%2Fb?name=%25x"), HostnameReplacementServices
					.replaceHostnameIfNeeded(new URI("http://public.example:8080/repo/a%2Fb?name=%25x")));
		} finally {
			HostnameReplacementServices.setHostnamesToReplace(null);
		}
	}
}
