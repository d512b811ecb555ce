/*
 * Checks which blueprint a repair applies, without a running installer: every context the
 * processor reads is a proxy answering by method name, and the context provider is a proxy
 * returning the context stored for the class it is asked for.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IBundledBlueprintMetaContext;
import com.privavik.pulse.installer.context.base.IRepairProfileContext;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PrepareProfileInstallForRepairBundledComponentsProcessorTest {

	/**
	 * The proxy ignores the arguments and answers each call with the value stored under the
	 * method's name, or null for a name the map lacks.
	 */
	private static Object context(Class<?> type, Map<String, Object> answers) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName()));
	}

	/**
	 * A bundled blueprint that is an installed (modifiable) blueprint, repaired without keeping
	 * its ids: the repair applies a copy of it.
	 */
	@Test
	void repairAppliesAModifiableBundledBlueprint() throws Exception {
		// A transient blueprint with id bp-1 whose only element is a branding titled Example.
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Example");
		TreeSet<Object> elements = new TreeSet<Object>();
		elements.add(branding);
		ClientBlueprint installed = new ClientBlueprint(
				(ClientBlueprintSnapshot) ClientBlueprintServices.newTransientBlueprint("bp-1", elements));
		// The same blueprint is the bundled blueprint meta and the repair blueprint, and ids are
		// not to be preserved, the case the test covers.
		Map<Class<?>, Object> contexts = Map.of(
				IBundledBlueprintMetaContext.class, context(IBundledBlueprintMetaContext.class, Map.of("getBlueprintMeta", installed)),
				IRepairProfileContext.class, context(IRepairProfileContext.class,
						Map.of("shouldPreserveUserAndBlueprintID", false, "getBlueprint", installed)),
				IUserContext.class, context(IUserContext.class, Map.of("getUserID", 0)),
				ISelectedOptionalSoftwareContext.class, context(ISelectedOptionalSoftwareContext.class, Map.of()));
		PrepareProfileInstallForRepairBundledComponentsProcessor processor = new PrepareProfileInstallForRepairBundledComponentsProcessor();
		// The first argument of each call on the provider is the key into contexts, so
		// getContext(type) returns the proxy for that type.
		processor.init((IScopedContextProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IScopedContextProvider.class }, (proxy, method, args) -> contexts.get(args[0])), "test", null);

		// The applied copy keeps the blueprint's primary id bp-1.
		assertEquals("bp-1", processor.getBlueprintToApply().getPrimaryID());
	}
}
