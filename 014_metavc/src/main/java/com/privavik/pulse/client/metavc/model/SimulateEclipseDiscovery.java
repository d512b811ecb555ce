/*
 * Builds a software pack from the local eclipse-discovery pack plus version descriptors found
 * under the on-demand pack's pack-updates folder. The result is cached until inbound changes touch
 * an eclipse-discovery version. The constructor registers with the delivery data service, so
 * receivedInboundModelChanges clears the cache, and the next getEclipseDiscoveryPack call rebuilds
 * it. Local versions take precedence over on-demand versions with the same version string.
 */
package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

public class SimulateEclipseDiscovery implements IInboundModelObjectsListener {
	/**
	 * Cached result; null means it is rebuilt on the next get.
	 */
	private SoftwarePack discoveryPack;

	public SimulateEclipseDiscovery() {
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
	}

	public SoftwarePack getEclipseDiscoveryPack() {
		if (discoveryPack == null) {
			discoveryPack = simulateEclipseDiscoveryPack();
		}
		return discoveryPack;
	}

	private SoftwarePack simulateEclipseDiscoveryPack() {
		// Keyed by version string and sorted as text, so versions are added to a new pack in that
		// order.
		SortedMap<String, SoftwarePackVersion> virtualPackMap = new TreeMap<String, SoftwarePackVersion>();

		// load local hard-coded versions
		SoftwarePack syntheticPack = AdminConsoleRoot.getRoot()
				.getPackByID("eclipse-discovery");
		if (syntheticPack != null) {
			for (SoftwarePackVersion packVersion : syntheticPack.getVersions()) {
				// Local versions are loaded first, so later on-demand descriptors with the same
				// version string are ignored.
				virtualPackMap.put(packVersion.getVersion().toString(), packVersion);
			}
		}

		// load external packs, if available
		boolean updatePack = false;
		SoftwarePack onDemandPack = AdminConsoleRoot.getRoot().getPackByID(
				"on-demand");
		if (onDemandPack != null) {
			// Only the latest version of the on-demand pack is searched for updates.
			IContentProvider onDemandProvider = onDemandPack.getLatestVersion()
					.getContentProvider();
			File onDemandPackUpdates = onDemandProvider
					.getFileFor("pack-updates");
			if (onDemandPackUpdates != null && onDemandPackUpdates.isDirectory()) {
				for (File dir : onDemandPackUpdates.listFiles()) {
					// Each subfolder named eclipse-discovery-* may hold a pack.xml describing one
					// version.
					if (dir.getName().startsWith("eclipse-discovery-")) {
						File packXML = new File(dir, "pack.xml");
						if (packXML.exists()) {
							try {
								SoftwarePackVersion version = DeliveryMarshaller
										.getInstance()
										.unmarshalFromFile(
												SoftwarePackVersion.class,
												packXML, false);
								if (!virtualPackMap.containsKey(version.getVersion().toString())) {
									// A newly loaded version reads its content relative to its own
									// folder; with folder eclipse-discovery-1, the path
									// plugins/x.jar resolves to
									// pack-updates/eclipse-discovery-1/plugins/x.jar in the
									// on-demand provider.
									version.init(new NestingContentProvider(
											onDemandProvider,
											"pack-updates/" + dir.getName() + "/"));
									virtualPackMap.put(version.getVersion().toString(),
											version);
									updatePack = true;
								}
							} catch (Exception e) {
								// A pack.xml that fails to load is logged and skipped, and
								// scanning continues.
								DeliveryLog
										.io()
										.log(Level.WARNING,
												"Unable to load software pack from " + packXML, e);
							}
						}
					}
				}
			}
		}

		// A new pack is assembled only when an on-demand version was added or no local pack
		// exists; otherwise the local pack is returned unchanged.
		if (updatePack || syntheticPack == null) {
			SoftwarePack pack = new SoftwarePack();
			for (ModelObject mo : virtualPackMap.values()) {
				pack.addChildIfParentMatches(mo);
			}
			return pack;
		} else {
			return syntheticPack;
		}
	}

	public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
			Set<ModelObject> changedObjects) {
		if (isInteresting(addedObjects) || isInteresting(changedObjects)) {
			// Only invalidates the cache; the rebuild waits for the next get.
			discoveryPack = null;
		}
	}

	private boolean isInteresting(Set<ModelObject> objects) {
		for (ModelObject mo : objects) {
			if (mo instanceof SoftwarePackVersion) {
				if (((SoftwarePackVersion) mo).getId().equals(
						"eclipse-discovery")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prefixes every path with a fixed folder before delegating; the prefix ends in '/' so the two
	 * join directly.
	 */
	private static class NestingContentProvider implements IContentProvider {
		private IContentProvider provider;
		private String nested;

		public NestingContentProvider(IContentProvider provider, String nested) {
			this.provider = provider;
			this.nested = nested;
		}

		public InputStream getStream(String path) throws IOException {
			return provider.getStream(nested + path);
		}

		public File getFileFor(String path) {
			return provider.getFileFor(nested + path);
		}
	}
}
