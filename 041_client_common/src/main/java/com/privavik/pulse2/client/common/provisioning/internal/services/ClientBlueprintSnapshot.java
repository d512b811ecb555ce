/*
 * Holds one blueprint's ids, user, realm, version, environment, orphan flag, locked scopes and a
 * sorted requirement set per scope. addRequirement and removeRequirement refuse scopes listed as
 * unmodifiable. addRequirement also rejects invalid requirements and ones that conflict within
 * their scope. getMergedRequirements and getBranding lay the personal scope over the shared one.
 * toXML and fromXML turn the state into one element and back; the store and the server lookup rely
 * on that round trip.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A blueprint's definition as it stands at one time, as the server or an installer hands it to
 * the client. It is written to the client's blueprint store as one XML element:
 * {@code <blueprint id version user realm environment orphaned>} with {@code <represented id/>},
 * {@code <unmodifiable scope/>} and one {@code <scope name>} element per scope holding that
 * scope's requirements.
 */
public class ClientBlueprintSnapshot implements IClientBlueprintMeta {

	/**
	 * Tag of the blueprint element; the store and the server lookup search for this same name, so
	 * it must match what toXML writes.
	 */
	static final String ELEMENT = "blueprint";

	private String primaryID;
	/**
	 * Kept without the primary id; getRepresentedIDs adds that id when it is asked.
	 */
	private final SortedSet<String> representedIDs = new TreeSet<String>();
	/**
	 * -1 stands until a value is set, copied or read from XML.
	 */
	private int userID = -1;
	private int realmID = -1;
	/**
	 * Starts at the empty version so that toXML has a version to write before one is set.
	 */
	private Version omniVersion = Version.emptyVersion;
	private String targetEnvironment;
	private boolean orphanedFromServer;
	private final Set<ClientBlueprintRequirementScope> unmodifiableScopes = EnumSet
			.noneOf(ClientBlueprintRequirementScope.class);
	/**
	 * The constructor fills every scope with an empty set, so requirements.get(scope) is never
	 * null for any scope and the methods below call it unchecked.
	 */
	private final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(
			ClientBlueprintRequirementScope.class);

	/**
	 * Each set is a TreeSet without a comparator, so requirements are ordered, and told apart as
	 * equal, by their own comparison.
	 */
	public ClientBlueprintSnapshot(String primaryID) {
		this.primaryID = primaryID;
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>());
	}

	/**
	 * A copy of meta, with copies of its requirements.
	 */
	public ClientBlueprintSnapshot(IClientBlueprintMeta meta) {
		this(meta.getPrimaryID());
		representedIDs.addAll(meta.getRepresentedIDs());
		userID = meta.getUserID();
		// Only these three types carry a realm id; a meta of any other type leaves the realm at
		// -1.
		if (meta instanceof ClientBlueprintSnapshot)
			realmID = ((ClientBlueprintSnapshot) meta).realmID;
		else if (meta instanceof ClientBlueprintPendingDeltas)
			realmID = ((ClientBlueprintPendingDeltas) meta).getChangedSnapshot().realmID;
		else if (meta instanceof ClientBlueprint)
			realmID = ((ClientBlueprint) meta).getRealmID();
		omniVersion = meta.getOmniVersion();
		targetEnvironment = meta.getTargetEnvironment();
		orphanedFromServer = meta.isOrphanedFromServer();
		unmodifiableScopes.addAll(meta.getUnmodifiableScopes());
		// Each requirement is cloned, so later edits to this copy's requirements leave meta's
		// requirements alone.
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope))
				requirements.get(scope).add((ClientBlueprintRequirement) requirement.clone());
	}

	@Override
	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	@Override
	public SortedSet<String> getRepresentedIDs() {
		// A new set each call: primary "a" with represented {"b"} gives {"a","b"}, and changing
		// the result does not change this snapshot.
		SortedSet<String> ids = new TreeSet<String>(representedIDs);
		if (primaryID != null)
			ids.add(primaryID);
		return ids;
	}

	public void addRepresentedID(String id) {
		representedIDs.add(id);
	}

	@Override
	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getRealmID() {
		return realmID;
	}

	public void setRealmID(int realmID) {
		this.realmID = realmID;
	}

	@Override
	public Version getOmniVersion() {
		return omniVersion;
	}

	public void setOmniVersion(Version omniVersion) {
		this.omniVersion = omniVersion;
	}

	@Override
	public String getTargetEnvironment() {
		return targetEnvironment;
	}

	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	@Override
	public boolean isOrphanedFromServer() {
		return orphanedFromServer;
	}

	public void setOrphanedFromServer(boolean orphanedFromServer) {
		this.orphanedFromServer = orphanedFromServer;
	}

	@Override
	public Set<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return Collections.unmodifiableSet(unmodifiableScopes);
	}

	/**
	 * Clears before copying, so a scope missing from scopes becomes modifiable again.
	 */
	public void setUnmodifiableScopes(Set<ClientBlueprintRequirementScope> scopes) {
		unmodifiableScopes.clear();
		unmodifiableScopes.addAll(scopes);
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		// A read-only but live view: it shows later adds and removes, and changes must go through
		// addRequirement or removeRequirement so their checks run.
		return Collections.unmodifiableSortedSet(requirements.get(scope));
	}

	/**
	 * Puts requirements in place of those scope held.
	 */
	public void setRequirements(ClientBlueprintRequirementScope scope, Set<ClientBlueprintRequirement> scopeRequirements) {
		// Unlike addRequirement, no lock, validity or conflict check is made, so this can fill a
		// locked scope.
		requirements.get(scope).clear();
		requirements.get(scope).addAll(scopeRequirements);
	}

	@Override
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean includeOverridden) {
		SortedSet<ClientBlueprintRequirement> personal = requirements.get(ClientBlueprintRequirementScope.PERSONAL);
		// Personal requirements all go in first, so only shared ones can be left out.
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>(personal);
		shared: for (ClientBlueprintRequirement requirement : requirements.get(ClientBlueprintRequirementScope.SHARED)) {
			// With includeOverridden false, a shared requirement is dropped when any personal one
			// conflicts with it: personal {X 2.0} and shared {X 1.0, Y} give {X 2.0, Y}; with true
			// both X entries stay unless they compare equal.
			if (!includeOverridden)
				for (ClientBlueprintRequirement personalRequirement : personal)
					if (personalRequirement.conflictsWith(requirement))
						continue shared;
			merged.add(requirement);
		}
		return merged;
	}

	@Override
	public ClientBlueprintBranding getBranding() {
		ClientBlueprintBranding personal = getBranding(ClientBlueprintRequirementScope.PERSONAL);
		ClientBlueprintBranding shared = getBranding(ClientBlueprintRequirementScope.SHARED);
		// A branding only in one scope is returned as it is; with both, the personal one is laid
		// over the shared one.
		return personal == null ? shared : shared == null ? personal : personal.over(shared);
	}

	private ClientBlueprintBranding getBranding(ClientBlueprintRequirementScope scope) {
		// The loop does not stop at a match, so the last branding in the scope's order wins.
		ClientBlueprintBranding branding = null;
		for (ClientBlueprintRequirement requirement : requirements.get(scope))
			if (requirement instanceof ClientBlueprintBranding)
				branding = (ClientBlueprintBranding) requirement;
		return branding;
	}

	/**
	 * Adds requirement to scope. An equal requirement there already is kept; one that claims the
	 * same thing otherwise conflicts. Requirements of other scopes never conflict: the personal
	 * ones win in the merged requirements.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException, ConflictingRequirementsException, InvalidRequirementException {
		// The lock is checked before validity, so a locked scope throws UnmodifiableScopeException
		// even for a null requirement.
		checkModifiable(scope);
		if (requirement == null || !requirement.isValid())
			throw new InvalidRequirementException("Invalid requirement " + requirement + " for blueprint " + primaryID);
		SortedSet<ClientBlueprintRequirement> scopeRequirements = requirements.get(scope);
		// Found by the set's comparison, not by equals; an equal requirement already there makes
		// this a no-op.
		if (scopeRequirements.contains(requirement))
			return;
		// Only this scope's requirements are checked, so a personal and a shared requirement for
		// the same thing may both be held.
		for (ClientBlueprintRequirement existing : scopeRequirements)
			if (existing.conflictsWith(requirement))
				throw new ConflictingRequirementsException(
						"Requirement " + requirement + " conflicts with " + existing + " in blueprint " + primaryID);
		scopeRequirements.add(requirement);
	}

	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkModifiable(scope);
		// Removing a requirement the scope does not hold changes nothing and does not throw.
		requirements.get(scope).remove(requirement);
	}

	private void checkModifiable(ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
		if (unmodifiableScopes.contains(scope))
			throw new UnmodifiableScopeException("The " + scope + " requirements of blueprint " + primaryID
					+ " may not change");
	}

	/**
	 * Adds the blueprint's element to parent.
	 */
	public Element toXML(Node parent) {
		// parent may be the document itself or a node inside one; new elements must be made by the
		// owning document.
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element element = document.createElement(ELEMENT);
		element.setAttribute("id", primaryID);
		element.setAttribute("version", omniVersion.toString());
		element.setAttribute("user", String.valueOf(userID));
		element.setAttribute("realm", String.valueOf(realmID));
		// Left out when null; fromXML turns a missing attribute back into null, so the round trip
		// keeps it.
		if (targetEnvironment != null)
			element.setAttribute("environment", targetEnvironment);
		element.setAttribute("orphaned", String.valueOf(orphanedFromServer));
		// Writes the field, which leaves out the primary id unless it was copied in.
		for (String id : representedIDs)
			child(element, "represented").setAttribute("id", id);
		for (ClientBlueprintRequirementScope scope : unmodifiableScopes)
			child(element, "unmodifiable").setAttribute("scope", scope.name());
		// Every scope gets an element, even an empty one.
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			Element scopeElement = child(element, "scope");
			scopeElement.setAttribute("name", scope.name());
			for (ClientBlueprintRequirement requirement : requirements.get(scope))
				requirement.toXML(scopeElement);
		}
		parent.appendChild(element);
		return element;
	}

	private static Element child(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Reads a blueprint element written by toXML.
	 */
	public static ClientBlueprintSnapshot fromXML(Element element) {
		ClientBlueprintSnapshot snapshot = new ClientBlueprintSnapshot(element.getAttribute("id"));
		snapshot.omniVersion = Version.create(element.getAttribute("version"));
		// parseInt throws NumberFormatException on a missing or non-numeric user or realm; the
		// store's read turns such RuntimeExceptions into an IOException.
		snapshot.userID = Integer.parseInt(element.getAttribute("user"));
		snapshot.realmID = Integer.parseInt(element.getAttribute("realm"));
		snapshot.targetEnvironment = element.hasAttribute("environment") ? element.getAttribute("environment") : null;
		// Anything other than "true", case aside, reads as false.
		snapshot.orphanedFromServer = Boolean.parseBoolean(element.getAttribute("orphaned"));
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Skips text nodes, such as the indentation the store's indenting writer adds between
			// elements.
			if (!(children.item(i) instanceof Element))
				continue;
			Element child = (Element) children.item(i);
			if ("represented".equals(child.getTagName())) {
				snapshot.representedIDs.add(child.getAttribute("id"));
			} else if ("unmodifiable".equals(child.getTagName())) {
				// valueOf throws IllegalArgumentException for a scope name that no enum constant
				// bears.
				snapshot.unmodifiableScopes.add(ClientBlueprintRequirementScope.valueOf(child.getAttribute("scope")));
			} else if ("scope".equals(child.getTagName())) {
				// The constructor already made a set for every scope, so this get finds one for
				// any known name.
				SortedSet<ClientBlueprintRequirement> scopeRequirements = snapshot.requirements
						.get(ClientBlueprintRequirementScope.valueOf(child.getAttribute("name")));
				NodeList elements = child.getChildNodes();
				for (int j = 0; j < elements.getLength(); j++) {
					if (elements.item(j) instanceof Element) {
						ClientBlueprintRequirement requirement = ClientBlueprintRequirement
								.createFromXML((Element) elements.item(j));
						// A requirement element that createFromXML returns null for is dropped,
						// not stored.
						if (requirement != null)
							scopeRequirements.add(requirement);
					}
				}
			}
		}
		return snapshot;
	}

	@Override
	public String toString() {
		// Omits the requirements, so it stays short in exception messages and logs.
		return "blueprint " + primaryID + " " + omniVersion;
	}
}
