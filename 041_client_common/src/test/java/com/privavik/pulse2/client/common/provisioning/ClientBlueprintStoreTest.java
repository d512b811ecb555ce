/*
 * Takes a bundled blueprint through the client's blueprint store under a temporary folder. Pending
 * deltas rename it, set its user and override its branding. It is then applied to a proxied
 * profile, looked up by profile and by id, and deleted, while a listener records the events. A
 * second test checks the scope rules the deltas keep. The client paths are uninitialized after
 * each test so that static path state does not carry into the next test.
 */
package com.privavik.pulse2.client.common.provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientBlueprintStoreTest {

	@AfterEach
	void uninitialize() {
		PulseClientPaths.uninitialize();
	}

	/**
	 * The bundled blueprint holds two requirements, a branding and one root IU capability. Its id
	 * "rb-acme" stays findable after the rename.
	 */
	private static ClientBlueprintSnapshot bundledBlueprint() {
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Acme IDE");
		ClientBlueprintRequiredCapability root = new ClientBlueprintRequiredCapability();
		root.setNamespace("org.eclipse.equinox.p2.iu");
		root.setName("package.acme");
		root.setOmniRange(VersionRange.create("[1.0.0,1.0.0]"));
		return (ClientBlueprintSnapshot) ClientBlueprintServices.newTransientBlueprint("rb-acme",
				new TreeSet<Object>(List.of(branding, root)));
	}

	/**
	 * The proxy answers the profile id and the install folder property, and returns null for any
	 * other property or method.
	 */
	private static IProfile profile(String id, File folder) {
		return (IProfile) Proxy.newProxyInstance(IProfile.class.getClassLoader(), new Class<?>[] { IProfile.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getProfileId" -> id;
				case "getProperty" -> IProfile.PROP_INSTALL_FOLDER.equals(args[0]) ? folder.getPath() : null;
				default -> null;
				});
	}

	/**
	 * The install's path: the bundled blueprint with the user's changes is applied to a profile,
	 * stored, found again by its profile and its ids, and deleted; the listeners hear each step.
	 */
	@Test
	void appliedBlueprintIsStoredFoundAndDeleted(@TempDir Path dir) throws Exception {
		// Points the client paths at the temporary folder before anything is stored.
		PulseClientPaths.initializeDirect(dir.toFile());
		List<String> events = new ArrayList<String>();
		// Records every callback. The final assertion expects only "added" and then "removed", so
		// neither a change nor a rename may be reported along this path.
		ClientBlueprintServices.addClientBlueprintListener(new IClientBlueprintListener() {
			public void clientBlueprintAdded(ClientBlueprint blueprint) {
				events.add("added " + blueprint.getPrimaryID());
			}

			public void clientBlueprintChanged(ClientBlueprint blueprint) {
				events.add("changed " + blueprint.getPrimaryID());
			}

			public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID) {
				events.add("renamed " + oldID);
			}

			public void clientBlueprintRemoved(ClientBlueprint blueprint) {
				events.add("removed " + blueprint.getPrimaryID());
			}
		});

		ClientBlueprintSnapshot bundled = bundledBlueprint();
		// The deltas layer changes over the bundled snapshot: a new primary id "rb-acme-1" and
		// user 7.
		ClientBlueprintPendingDeltas deltas = new ClientBlueprintPendingDeltas(bundled);
		deltas.setPrimaryID("rb-acme-1");
		deltas.setUserID(7);
		// The branding is cloned before it is changed. The assertion below checks that the bundled
		// snapshot's title is still "Acme IDE", so the personal override must not write through to
		// the shared copy.
		ClientBlueprintBranding personal = (ClientBlueprintBranding) bundled.getBranding().clone();
		personal.setTitle("Acme IDE - 1");
		deltas.addRequirement(ClientBlueprintRequirementScope.PERSONAL, personal);
		assertEquals("Acme IDE", bundled.getBranding().getTitle());

		ClientBlueprint applied = new ClientBlueprint(deltas);
		ClientBlueprintStorage.saveCachedServerSnapshot(deltas);
		File installFolder = dir.resolve("Acme IDE - 1").toFile();
		IProfile profile = profile("com.poweredbypulse.profile-7-rb-acme-1", installFolder);
		// Marks the blueprint as applied to the profile, which holds the user id 7 and "rb-acme-1"
		// in its id and points at the "Acme IDE - 1" folder.
		applied.markApplied(deltas, profile, "oneinstall", true);
		applied.logToAudit("applied by {0}", "a test");

		// Initializes the paths again on the same folder before the lookups.
		PulseClientPaths.initializeDirect(dir.toFile());
		ClientBlueprint found = ClientBlueprintServices.getBlueprint(profile, null);
		assertEquals(applied, found);
		assertTrue(found.isInstalled());
		// The bundled id "rb-acme" is still found even though the primary id is now "rb-acme-1".
		assertTrue(found.containsID("rb-acme"));
		assertEquals(7, found.getUserID());
		assertEquals(installFolder.getPath(), found.getInstallLocation());
		assertEquals("Acme IDE - 1", found.getBranding().getTitle());
		// With false the personal branding replaces the shared one, leaving 2 requirements
		// (branding and capability). With true the count is 3, one more.
		assertEquals(2, found.getMergedRequirements(false).size());
		assertEquals(3, found.getMergedRequirements(true).size());
		assertEquals("Acme IDE - 1", found.getInstalledMeta().getBranding().getTitle());
		assertEquals(Set.of(found), ClientBlueprintServices.getAllInstalledBlueprints());
		// CLIENTONLY freshness finds the same blueprint by its primary id.
		assertEquals(found, ClientBlueprintServices.getBlueprint("rb-acme-1", ClientBlueprintFreshness.CLIENTONLY, null));

		ClientBlueprintServices.delete(found);
		// After delete, the blueprint is neither in the installed set nor found locally by its
		// primary id.
		assertTrue(ClientBlueprintServices.getAllInstalledBlueprints().isEmpty());
		assertNull(ClientBlueprintServices.getLocalBlueprint("rb-acme-1", null));
		assertEquals(List.of("added rb-acme-1", "removed rb-acme-1"), events);
	}

	/**
	 * Requirements of one scope may not claim the same thing twice; a personal one overrides the
	 * shared one, and a scope marked unmodifiable refuses changes.
	 */
	@Test
	void requirementsConflictWithinTheirScopeOnly() throws Exception {
		ClientBlueprintPendingDeltas deltas = new ClientBlueprintPendingDeltas(bundledBlueprint());
		ClientBlueprintBranding other = new ClientBlueprintBranding();
		other.setTitle("Other");
		// The bundled blueprint already holds a shared branding, so a second branding in SHARED
		// conflicts. In PERSONAL it is accepted, and getBranding then returns it.
		assertThrows(ConflictingRequirementsException.class,
				() -> deltas.addRequirement(ClientBlueprintRequirementScope.SHARED, other));
		deltas.addRequirement(ClientBlueprintRequirementScope.PERSONAL, other);
		assertEquals("Other", deltas.getBranding().getTitle());

		// Once PERSONAL is unmodifiable, removal throws and the personal requirement is still
		// present.
		deltas.setUnmodifiableScopes(EnumSet.of(ClientBlueprintRequirementScope.PERSONAL));
		assertThrows(UnmodifiableScopeException.class,
				() -> deltas.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, other));
		assertFalse(deltas.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).isEmpty());
	}
}
