/*
 * Tests two steps of P2Bridge. First, a blueprint becomes one root installable unit plus a list of
 * artifact repositories. Second, a plan made against an empty profile becomes the operands to
 * apply to an already installed set of units. The units are bare id-and-version descriptions, and
 * the profile is a dynamic proxy, so neither test needs a real profile registry.
 */
package com.privavik.pulse2.client.common.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.Test;

class P2BridgeTest {

	/**
	 * The unit has only an id and a version. Two units with the same id and different versions
	 * stand for one unit that is updated.
	 */
	private static IInstallableUnit unit(String id, String version) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * The proxy answers getProfileId with "p" and returns null for every other method. A method
	 * with a primitive return type would therefore throw a NullPointerException, so only methods
	 * that return objects are usable on it.
	 */
	private static IProfile profile() {
		return (IProfile) Proxy.newProxyInstance(IProfile.class.getClassLoader(), new Class<?>[] { IProfile.class },
				(proxy, method, args) -> method.getName().equals("getProfileId") ? "p" : null);
	}

	/**
	 * The installer's resolve step: the bundled blueprint becomes a root unit requiring what the
	 * blueprint requires, and its sites are the plan's artifact repositories.
	 */
	@Test
	void blueprintBecomesRootUnitWithItsRequirementsAndSites() throws Exception {
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Acme IDE");
		// An IU requirement with the exact range [1.0.0,1.0.0]. It should come out as a
		// requirement with no filter that is neither optional nor multiple (the last three
		// arguments of createRequirement).
		ClientBlueprintRequiredCapability lineup = new ClientBlueprintRequiredCapability();
		lineup.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
		lineup.setName("package.acme");
		lineup.setOmniRange(VersionRange.create("[1.0.0,1.0.0]"));
		// Only a site marked as carrying artifacts is expected in the list from
		// getArtifactRepositories.
		ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
		site.setUpdateSite("http://127.0.0.1/site/");
		site.setArtifacts(true);
		IClientBlueprintMeta blueprint = ClientBlueprintServices.newTransientBlueprint("rb-acme",
				new TreeSet<Object>(List.of(branding, lineup, site)));

		// Exactly one unit is expected. It is marked as a root and named after the branding's
		// title.
		IInstallableUnit[] units = new P2Bridge(null).getIUs(null, blueprint, null, false, null, null, null);

		assertEquals(1, units.length);
		assertEquals("true", units[0].getProperty("org.eclipse.equinox.p2.type.root"));
		assertEquals("Acme IDE", units[0].getProperty(IInstallableUnit.PROP_NAME));
		// Takes the first requirement, which relies on the lineup capability being the unit's
		// first or only requirement.
		IRequirement requirement = units[0].getRequirements().iterator().next();
		assertEquals(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "package.acme",
				VersionRange.create("[1.0.0,1.0.0]"), null, false, false), requirement);
		// The repositories are derived from the merged requirements, not from the unit, so the
		// site never has to appear in the unit's metadata.
		assertEquals(List.of(URI.create("http://127.0.0.1/site/")),
				Arrays.asList(P2Bridge.getArtifactRepositories(blueprint.getMergedRequirements(false), null)));

		// A blueprint that requires catalog software is expected to fail getIUs with a
		// CoreException rather than yield a unit.
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		software.setCatalogSoftwareID("extra");
		IClientBlueprintMeta withSoftware = ClientBlueprintServices.newTransientBlueprint("rb-acme",
				new TreeSet<Object>(List.of(branding, software)));
		assertThrows(CoreException.class, () -> new P2Bridge(null).getIUs(null, withSoftware, null, false, null, null, null));
	}

	/**
	 * The upgrade's operands: a plan made against an empty profile, applied to the installed one,
	 * keeps what is installed, replaces the unit whose version changes and removes what the plan
	 * no longer holds.
	 */
	@Test
	void planAgainstEmptyProfileBecomesOperandsOfTheInstalledOne() {
		// Case: "a" stays at 1.0.0, "b" moves from 1.0.0 to 2.0.0, "c" is no longer planned and
		// "d" is new.
		IInstallableUnit kept = unit("a", "1.0.0");
		IInstallableUnit oldB = unit("b", "1.0.0");
		IInstallableUnit newB = unit("b", "2.0.0");
		IInstallableUnit gone = unit("c", "1.0.0");
		IInstallableUnit added = unit("d", "1.0.0");
		// Each plan operand has a null first unit, as in a plan made against an empty profile.
		ProvisioningPlan plan = new ProvisioningPlan(profile(), new Operand[] { new InstallableUnitOperand(null, kept),
				new InstallableUnitOperand(null, newB), new InstallableUnitOperand(null, added) }, null);
		IUCollector installed = new IUCollector();
		installed.addAll(List.of(kept, oldB, gone));

		List<Operand> operands = new ArrayList<Operand>();
		// The installed collector holds a, old b and c. Unit "a" is unchanged and so yields no
		// operand, which leaves 3.
		new P2Bridge(null).processOperands(profile(), plan, operands, installed);

		assertEquals(3, operands.size());
		// The expected order is removals first, then updates, then installs. "c" becomes (c,
		// null), "b" becomes (old b, new b) and "d" becomes (null, d).
		InstallableUnitOperand removal = (InstallableUnitOperand) operands.get(0);
		assertSame(gone, removal.first());
		assertNull(removal.second());
		InstallableUnitOperand update = (InstallableUnitOperand) operands.get(1);
		assertSame(oldB, update.first());
		assertSame(newB, update.second());
		InstallableUnitOperand install = (InstallableUnitOperand) operands.get(2);
		assertNull(install.first());
		assertSame(added, install.second());
	}
}
