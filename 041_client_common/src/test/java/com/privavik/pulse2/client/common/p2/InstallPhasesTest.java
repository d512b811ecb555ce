/*
 * Runs the p2 engine in-process against a profile in a temporary folder. It supplies a profile
 * registry whose lock and unlock do nothing and whose update only keeps the resulting profile, so
 * the test reads the installed state without a running framework. P2Bridge makes the blueprint's
 * root unit. The engine then installs it through the uninstall, install, post-configure and
 * completion phases, with RunOncePerPhaseOperand added after the unit's operand. The test asserts
 * the installed units, the profile properties and how often the completion phase ran.
 */
package com.privavik.pulse2.client.common.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.download.PulseInstall;
import com.privavik.pulse2.client.common.download.PulseUninstall;
import com.privavik.pulse2.client.common.eclipseaccess.RunOncePerPhaseOperand;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.engine.ActionManager;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallPhasesTest {

	/**
	 * The install step as the installer performs it: the bundled blueprint's root unit goes into the
	 * profile through the installer's phases (with the operand every plan of the installer
	 * ends with); the post-configure phase records the blueprint in the profile, and a phase that
	 * works on install runs once.
	 */
	@Test
	void installerPhasesInstallTheBlueprintsUnits(@TempDir Path dir) throws Exception {
		// A registry that already exists is kept; an empty one is made only when none exists.
		if (RegistryFactory.getRegistry() == null) {
			// no touchpoint is contributed: the units carry none
			IExtensionRegistry extensions = RegistryFactory.createRegistry(null, null, null);
			RegistryFactory.setDefaultRegistryProvider(() -> extensions);
		}
		// The event bus, profile registry and action manager are all registered on this agent
		// before the engine performs the plan.
		ProvisioningAgent agent = new ProvisioningAgent();
		agent.registerService(IProvisioningEventBus.SERVICE_NAME, new ProvisioningEventBus());
		// the registry locks and writes profiles through the framework's locations, which this
		// test runs without: the profile the engine leaves is kept instead
		Profile[] performed = new Profile[1];
		// A one-slot array lets the anonymous registry hand back the profile, because an inner
		// class cannot assign a local variable.
		agent.registerService(IProfileRegistry.SERVICE_NAME, new SimpleProfileRegistry(agent, dir.toFile()) {
			@Override
			public synchronized void lockProfile(Profile profile) {
			}

			@Override
			public synchronized void unlockProfile(IProfile profile) {
			}

			@Override
			public synchronized void updateProfile(Profile profile) {
				// Only the profile the engine passes here is checked below; nothing is written
				// into the folder.
				performed[0] = profile;
			}
		});
		agent.registerService(ActionManager.SERVICE_NAME, new ActionManager());
		IEngine engine = new Engine(agent);
		IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		// The install folder property points into the temporary folder, so any phase that reads it
		// works there.
		IProfile profile = registry.addProfile("acme", Map.of(IProfile.PROP_INSTALL_FOLDER, dir.toString()));

		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Acme IDE");
		IClientBlueprintMeta blueprint = ClientBlueprintServices.newTransientBlueprint("rb-acme",
				new TreeSet<Object>(List.of(branding)));
		// The first unit getIUs returns is the blueprint's root unit. The other arguments are left
		// null, as in the resolve test.
		IInstallableUnit root = new P2Bridge(null).getIUs(null, blueprint, null, false, null, null, null)[0];

		List<String> completions = new ArrayList<String>();
		// Records the profile id each time completeOnInstall runs. The final assertion expects
		// exactly one entry even though the plan holds two operands.
		Phase complete = new OnInstallOnlyPhase("complete", 1) {
			@Override
			@SuppressWarnings("rawtypes")
			protected IStatus completeOnInstall(IProgressMonitor monitor, IProfile installed, Map properties) {
				completions.add(installed.getProfileId());
				return Status.OK_STATUS;
			}
		};
		// The phases run in this order, with weights 50, 50, 5 and 1. The post-configure phase
		// gets the blueprint so it can write the blueprint id into the profile.
		PhaseSet phases = new PhaseSet(new Phase[] { new PulseUninstall(50), new PulseInstall(50),
				new OneInstallPostConfigurePhase(5, blueprint, null), complete });
		// The root's operand has no first unit, which makes it a fresh install.
		// RunOncePerPhaseOperand comes last, as in every plan the installer builds.
		ProvisioningPlan plan = new ProvisioningPlan(profile,
				new Operand[] { new InstallableUnitOperand(null, root), new RunOncePerPhaseOperand() },
				new ProvisioningContext(agent));

		IStatus status = engine.perform(plan, phases, new NullProgressMonitor());

		// The status is passed as the message, so a failed run shows why it failed.
		assertTrue(status.isOK(), status.toString());
		IProfile installed = performed[0];
		// The profile holds the root unit and nothing else, because the blueprint requires no
		// other unit.
		assertEquals(Set.of(root), installed.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet());
		assertEquals("rb-acme", installed.getProperty("pulse.blueprintid"));
		// The blueprint sets only a branding, and the recorded version is expected to be "0.0.0".
		assertEquals("0.0.0", installed.getProperty("pulse.version"));
		assertEquals(List.of("acme"), completions);
	}
}
