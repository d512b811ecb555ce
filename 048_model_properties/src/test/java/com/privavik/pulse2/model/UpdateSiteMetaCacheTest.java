package com.privavik.pulse2.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UpdateSiteMetaCacheTest {

	/** The id is the site's unencoded URI: a space in it is encoded in the URI. */
	@Test
	void idWithSpaceGivesURI() {
		UpdateSiteMetaCache cache = new UpdateSiteMetaCache();
		cache.setId("http://example.com/my tools");
		assertEquals("http://example.com/my%20tools", cache.getURI().toString());
	}
}
