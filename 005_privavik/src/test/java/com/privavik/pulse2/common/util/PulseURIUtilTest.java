/*
 * Checks that PulseURIUtil.normalize gives each site one spelling, and that the list and path
 * helpers convert and rewrite URIs.
 */
package com.privavik.pulse2.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class PulseURIUtilTest {

	@Test
	void oneSiteOneSpelling() {
		URI site = URI.create("http://example.com/updates/site");
		// Scheme and host are lower-cased, the default port 80 is dropped, and so are dot segments
		// and the trailing slash.
		assertEquals(site, PulseURIUtil.normalize(URI.create("HTTP://Example.COM:80/updates/./site/")));
		assertEquals(site, PulseURIUtil.normalize(URI.create("http://example.com/updates/other/../site")));
		// A non-default port stays, and only the trailing slash goes.
		assertEquals(URI.create("https://example.com:8443/site"), PulseURIUtil.normalize(URI.create("https://example.com:8443/site/")));
		assertEquals(URI.create("file:/tmp/site"), PulseURIUtil.normalize(URI.create("file:///tmp/site/")));
		// A root path keeps its single slash.
		assertEquals(URI.create("http://example.com/"), PulseURIUtil.normalize(URI.create("http://example.com/")));
	}

	@Test
	void listsAndReplacedPaths() throws Exception {
		assertEquals(List.of(URI.create("http://a/x"), URI.create("http://b/y")),
				PulseURIUtil.toURIList(List.of(new URL("http://a/x"), "http://b/y")));
		assertEquals(URI.create("http://example.com:8080/mirrors.php"),
				PulseURIUtil.replacePathAndQuery(URI.create("http://example.com:8080/pulse/action/x?y=1"), "/mirrors.php", ""));
	}
}
