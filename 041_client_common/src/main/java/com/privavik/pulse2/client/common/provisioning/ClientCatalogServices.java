/*
 * Builds a catalog from the software that a blueprint's requirements recorded when they were last
 * resolved; no catalog store is queried.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.HashMap;
import java.util.Map;

/**
 * The catalogs the client resolves blueprints against.
 */
public class ClientCatalogServices {

	private ClientCatalogServices() {
	}

	/**
	 * The catalog of the software a blueprint names, as its software requirements were last
	 * resolved.
	 */
	public static ClientCatalog getCatalogForBlueprint(IClientBlueprintMeta blueprint) {
		final Map<String, ClientCatalogSoftware> software = new HashMap<String, ClientCatalogSoftware>();
		// Only required-software and related-software entries contribute; every other kind of
		// requirement is skipped.
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(true)) {
			ClientCatalogSoftware resolved = null;
			if (requirement instanceof ClientBlueprintRequiredSoftware)
				resolved = ((ClientBlueprintRequiredSoftware) requirement).retrieveSoftwareFromResolve();
			else if (requirement instanceof ClientBlueprintRelatedSoftware)
				resolved = ((ClientBlueprintRelatedSoftware) requirement).retrieveSoftwareFromResolve();
			// An entry that was never resolved gives null and is left out. Two entries that
			// resolve to the same software id keep the later one, because put overwrites.
			if (resolved != null)
				software.put(resolved.getSoftwareID(), resolved);
		}
		// The catalog looks up only by software id, in the map built at this call. An unknown id
		// gives null, which P2Bridge.getIUs turns into a CoreException.
		return new ClientCatalog() {
			@Override
			public ClientCatalogSoftware getSoftwareBySoftwareID(String id) {
				return software.get(id);
			}
		};
	}
}
