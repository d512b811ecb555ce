/*
 * Checks TheBobsExternalUsersImpl through validateUser, searchUsers, lookupAdmins and supports.
 * Login tells an unknown name from a wrong password by status code. Search returns a sorted set of
 * matches, or a warning with no set. The admin lookup returns two system admins.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class TheBobsExternalUsersImplTest {

	private final TheBobsExternalUsersImpl users = new TheBobsExternalUsersImpl();

	@Test
	void loginTellsUnknownUserFromWrongPassword() {
		// The name " BOB03 ", with spaces and capitals, still logs in, and the user's ID comes
		// back as bob3.
		DeliveryExternalUserAuthenticateResponse ok = users.validateUser(
				new DeliveryExternalUserAuthenticateRequest(" BOB03 ", "password3".toCharArray()));
		assertTrue(ok.getStatus().isOK());
		assertEquals("bob3", ok.getUser().getUserID());
		assertEquals("The Bob number 3", ok.getUser().getDisplayName());
		assertFalse(ok.getUser().isSystemAdmin());

		IStatus wrong = users.validateUser(
				new DeliveryExternalUserAuthenticateRequest("bob3", "password4".toCharArray())).getStatus();
		assertEquals(IStatus.WARNING, wrong.getSeverity());
		// A known user with the wrong password gets a WARNING with code 101.
		assertEquals(101, wrong.getCode());
		assertEquals("Invalid password for bob3", wrong.getMessage());

		IStatus unknown = users.validateUser(
				new DeliveryExternalUserAuthenticateRequest("alice", "password1".toCharArray())).getStatus();
		// An unknown name answers code 100, so a caller can tell it apart from a wrong password.
		assertEquals(100, unknown.getCode());
	}

	@Test
	void searchListsTheBobsInOrderAndAdminsAreBobOneAndTwo() {
		SortedSet<DeliveryExternalUser> all = users.searchUsers(new DeliveryExternalUserSearchRequest("bob*")).getUsers();
		assertEquals(50, all.size());
		assertEquals("bob0", all.first().getUserID());
		// The set orders IDs as text, not as numbers, so bob9 comes last because '9' sorts after
		// the first digit of any two-digit ID.
		assertEquals("bob9", all.last().getUserID());

		// "Bob42" still finds bob42, so matching ignores case.
		assertEquals("bob42", users.searchUsers(new DeliveryExternalUserSearchRequest("Bob42")).getUsers().first().getUserID());
		DeliveryExternalUserSearchResponse none = users.searchUsers(new DeliveryExternalUserSearchRequest("alice"));
		assertEquals(IStatus.WARNING, none.getStatus().getSeverity());
		// No match gives a WARNING and a null set, not an empty one.
		assertNull(none.getUsers());

		// A lookup request built with null still returns both admins.
		SortedSet<DeliveryExternalUser> admins = users.lookupAdmins(new DeliveryExternalUserLookupRequest(null)).getUsers();
		assertEquals(2, admins.size());
		assertTrue(admins.first().isSystemAdmin() && admins.last().isSystemAdmin());
		assertTrue(users.supports(ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT));
	}
}
