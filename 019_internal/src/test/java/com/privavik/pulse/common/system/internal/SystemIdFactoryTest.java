/*
 * Checks SystemIdFactory on the machine running the test: its code has CODE_LENGTH characters,
 * parses back from lower case and matches this machine, while a code with every digit changed does
 * not match unless the real disk serial field is kept.
 */
package com.privavik.pulse.common.system.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemIdFactoryTest {

	/** Every hex digit changed, so no field is this machine's. */
	private static String otherMachine(String code) {
		StringBuilder other = new StringBuilder();
		for (char c : code.toCharArray())
			other.append(Character.toUpperCase(Character.forDigit(Character.digit(c, 16) ^ 1, 16)));
		return other.toString();
	}

	@Test
	void codeOfThisMachineMatchesItAndAnotherMachinesDoesNot() throws Exception {
		String code = SystemIdFactory.create().getCode();

		assertEquals(SystemId.CODE_LENGTH, code.length());
		assertEquals(code, SystemIdFactory.fromCode(code.toLowerCase()).getCode());
		assertTrue(SystemIdFactory.matches(code));
		assertFalse(SystemIdFactory.matches(otherMachine(code)));
	}

	@Test
	void diskSerialAloneStillMatchesThisMachine() {
		SystemId id = SystemIdFactory.create();
		String other = otherMachine(id.getCode());
		// With a 19-character code and a 4-digit disk field, hd is 15, where that field starts.
		int hd = SystemId.CODE_LENGTH - SystemId.HD_FIELD_LENGTH;

		assertTrue(SystemIdFactory.matches(other.substring(0, hd) + id.getHDSerialId()));
	}
}
