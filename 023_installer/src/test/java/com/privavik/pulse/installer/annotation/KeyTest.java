package com.privavik.pulse.installer.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyTest {

	/**
	 * A key made by a factory method is declared by the class that calls the factory.
	 */
	@Test
	void resolvedKeyIsDeclaredByItsCaller() {
		assertEquals(KeyTest.class.getName(), BooleanKey.resolve("true").declaredBy());
	}
}
