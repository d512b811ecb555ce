package com.privavik.pulse.installer.processor.offline.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class OneInstallPropertyServicesTest {

	/**
	 * An installer's properties.xml, one of whose values carries an XML comment: the comment is
	 * no part of the value.
	 */
	@Test
	void commentsAreNoPartOfAValue() {
		String xml = "<properties xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><property>"
				+ "<key>example.port</key><value xsi:type='integerProperty'><name>example.port</name>"
				+ "<value>8080<!-- the default --></value><type>installer</type></value></property></properties>";
		OneInstallPropertyServices services = new OneInstallPropertyServices(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Logger.getLogger("test"));
		assertEquals(Integer.valueOf(8080), services.getIntegerProperty("example.port", 0));
	}
}
