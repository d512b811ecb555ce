/*
 * JUnit tests of how an AuthenticationKey grants or refuses a request. One test covers the client
 * version check. Another covers a key with restrictions, where only the listed types, and listed
 * IDs, are allowed. The last checks that a key's user, key, login value and restrictions survive
 * DeliveryMarshaller's round trip to bytes and back.
 */
package com.privavik.pulse.common.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.api.APIBuildPackRequest;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

class AuthenticationKeyTest {

	/**
	 * Builds a bare APIBuildPackRequest whose only set field is the client version. The version is
	 * parsed with the OSGi Version class, and a null argument leaves it null.
	 */
	private static APIBuildPackRequest request(String clientVersion) {
		APIBuildPackRequest request = new APIBuildPackRequest();
		request.setClientVersion(clientVersion == null ? null : new Version(clientVersion));
		return request;
	}

	@Test
	void expiredClientsAreRefusedWhateverTheKey() {
		// A key with no restrictions set. These cases show that the client version alone decides
		// the outcome here.
		AuthenticationKey admin = new AuthenticationKey();
		// Both a request without any version and one at 4.2.0 with a qualifier get EXPIRED_CLIENT.
		assertEquals(ClientAuthorization.EXPIRED_CLIENT,
				admin.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request(null)));
		assertEquals(ClientAuthorization.EXPIRED_CLIENT,
				admin.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request("4.2.0.v201201262100")));
		// 4.6.0 with the qualifier unknown is accepted, so an unfamiliar qualifier does not make a
		// client expired.
		assertEquals(ClientAuthorization.AUTHORIZED,
				admin.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request("4.6.0.unknown")));
	}

	@Test
	void restrictedKeyAllowsOnlyItsGrants() {
		AuthenticationKey admin = new AuthenticationKey();
		AuthenticationRestriction future = new AuthenticationRestriction();
		// A type name the enum does not know maps to UNKNOWN instead of failing.
		future.setRestrictType("AUTHORIZE_NOT_YET_KNOWN");
		assertEquals(AuthenticationRestrictionType.UNKNOWN, future.getRestrictTypeEnum());
		AuthenticationKey token = new AuthenticationKey();
		token.setRestrictions(Arrays.asList(future,
				new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_API_USAGE),
				new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.a")));
		APIBuildPackRequest request = request("4.6.0");

		// The unrestricted key is authorized even for UNKNOWN.
		assertEquals(ClientAuthorization.AUTHORIZED, admin.isAuthorized(AuthenticationRestrictionType.UNKNOWN, request));
		// The restricted key holds a restriction that resolved to UNKNOWN, yet it is refused
		// UNKNOWN, so an unknown restriction grants nothing.
		assertEquals(ClientAuthorization.UNAUTHORIZED, token.isAuthorized(AuthenticationRestrictionType.UNKNOWN, request));
		// AUTHORIZE_ADMIN_CREATE is not listed among the token's restrictions, so the token is
		// refused.
		assertEquals(ClientAuthorization.UNAUTHORIZED,
				token.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_ADMIN_CREATE, request));
		// The pack build restriction names pack.a. A check that names no pack passes, the pack.a
		// check passes, and pack.b is refused.
		assertEquals(ClientAuthorization.AUTHORIZED,
				token.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, request));
		assertEquals(ClientAuthorization.AUTHORIZED,
				token.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.a", request));
		assertEquals(ClientAuthorization.UNAUTHORIZED,
				token.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.b", request));
		// The API usage restriction has no ID, so a check naming any ID, here anything, is
		// authorized.
		assertEquals(ClientAuthorization.AUTHORIZED,
				token.isAuthorized(AuthenticationRestrictionType.AUTHORIZE_API_USAGE, "anything", request));
	}

	@Test
	void keyKeepsItsRestrictionsThroughTheWire() throws Exception {
		AuthenticationKey admin = new AuthenticationKey();
		admin.setUser("admin");
		AuthenticationKey token = new AuthenticationKey();
		token.setUser("builder");
		token.setKey("0a1b");
		token.setLoggedInAt(42);
		token.setRestrictions(Arrays.asList(
				new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, "pack.a")));

		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		// The key without restrictions reads back with a null list, not an empty one.
		assertNull(marshaller.unmarshalFromByteArray(AuthenticationKey.class, marshaller.marshalToByteArray(admin), false)
				.getRestrictions());
		AuthenticationKey read = marshaller.unmarshalFromByteArray(AuthenticationKey.class,
				marshaller.marshalToByteArray(token), false);
		assertEquals("builder", read.getUser());
		assertEquals("0a1b", read.getKey());
		// The login value 42 and the restriction's type and pack.a ID all survive the round trip
		// to bytes and back.
		assertEquals(42, read.getLoggedInAt());
		assertEquals(AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD, read.getRestrictions().get(0).getRestrictTypeEnum());
		assertEquals("pack.a", read.getRestrictions().get(0).getRestrictID());
	}
}
