/*
 * Checks, case by case, which action requests the offline cache's match criteria accept. Scope
 * criteria compare the type of a request's scope element and one identifying attribute on it;
 * attribute criteria look either at the request's root element or at its user child element. Each
 * request is built from a fresh, empty action request's data element.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Which requests a cached offline response answers.
 */
class MatchCriteriaTest {

	/**
	 * Builds request data holding one scope child of the given type. With a null attribute the
	 * scope carries only its type, so a test can check a criterion against a scope that lacks its
	 * id.
	 */
	private static Element scopeRequest(String type, String attribute, String value) {
		Element request = new MaynstallActionRequest().getRequestData();
		Element scope = MaynstallElements.createElement(request, "scope");
		scope.setAttribute("type", type);
		if (attribute != null)
			scope.setAttribute(attribute, value);
		return request;
	}

	@Test
	void scopes() {
		// A product of "Y" fails where "X" is expected, and a type of REALM fails against
		// SYSTEM_OVERRIDE. A REALM scope with no realm_id does not match realm "1", so a missing
		// attribute counts as a mismatch.
		assertTrue(ScopeCriterion.createInstallerScope("INSTALLER", "X", null).isMatch(scopeRequest("INSTALLER", "product", "X")));
		assertFalse(ScopeCriterion.createInstallerScope("INSTALLER", "X", null).isMatch(scopeRequest("INSTALLER", "product", "Y")));
		assertFalse(ScopeCriterion.createGeneralScope("SYSTEM_OVERRIDE").isMatch(scopeRequest("REALM", "realm_id", "1")));
		assertFalse(ScopeCriterion.createRealmScope("REALM", "1").isMatch(scopeRequest("REALM", null, null)));
		assertTrue(ScopeCriterion.createBlueprintScope("BLUEPRINT", "7").isMatch(scopeRequest("BLUEPRINT", "blueprint_id", "7")));
	}

	@Test
	void attributes() {
		Element request = new MaynstallActionRequest().getRequestData();
		request.setAttribute("blueprint_id", "rb-3");
		assertTrue(new RootLevelAttributeMatchCriterion("blueprint_id", "rb-3").isMatch(request));
		// The root holds blueprint_id but no realm_id. The user criterion fails until a user child
		// with id "-1" exists, so it never reads the root's attributes.
		assertFalse(new RootLevelAttributeMatchCriterion("realm_id", "1").isMatch(request));
		assertFalse(new UserAttributeMatchCriterion("id", "-1").isMatch(request));
		MaynstallElements.createElement(request, "user").setAttribute("id", "-1");
		assertTrue(new UserAttributeMatchCriterion("id", "-1").isMatch(request));
	}
}
