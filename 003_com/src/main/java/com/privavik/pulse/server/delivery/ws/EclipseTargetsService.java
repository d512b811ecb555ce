/*
 * Loads Eclipse targets from versions.xml in the data directory and throws IllegalStateException
 * if the file is missing or unreadable. It then adds one EclipseVersion for each version of the
 * eclipse-discovery software pack that defines both swt.version and platform.version. Errors while
 * reading the pack are only logged, so callers still get the targets from the file.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.EclipseTargets;
import com.privavik.pulse.common.delivery.model.runtime.EclipseVersion;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.SortedSet;
import java.util.logging.Level;

import org.osgi.framework.Version;

/**
 * Provides a method to return the supported Eclipse targets.
 * 
 */
public class EclipseTargetsService {

	/**
	 * Gets the targets from the server data files, extended by the versions of
	 * the eclipse-discovery software pack.
	 * 
	 * @return the sorted set of targets, never null
	 */
	public static SortedSet<EclipseVersion> getEclipseTargets() {
		File f = new File(ModelTransaction.getDataDirectory(),
				"core/sites/runtime-auxiliary/versions.xml");
		EclipseTargets targets;
		try {
			targets = DeliveryMarshaller.getInstance()
					.unmarshalFromFile(EclipseTargets.class, f, false);
			if (targets == null) {
				throw new IllegalStateException(
						"Targets must be provided as part of server build");
			}
		} catch (Exception e) {
			// Any unmarshalling failure, including the null-result exception thrown just above,
			// becomes one IllegalStateException that wraps the cause.
			throw new IllegalStateException(
					"Targets must be provided as part of server build", e);
		}
		
		// Pack versions are added to this set exactly as getEclipseTargets returned it.
		SortedSet<EclipseVersion> eclipseTargets = targets
				.getEclipseTargets();
		// The transaction is unlocked in finally on every path, including the early return when
		// the pack is absent.
		ModelTransaction mt = ModelService.getInstance().beginTransaction();
		try {
			SoftwarePack sp = mt.getComposite(SoftwarePack.class,
					"eclipse-discovery");
			if (sp == null) {
				return eclipseTargets;
			}
			for (SoftwarePackVersion spv : sp.getVersions()) {
				String swtVersion = spv.getParameter("swt.version");
				String platformVersion = spv.getParameter("platform.version");
				String osgiVersion = spv.getParameter("osgi.version");
				// For example, a version with swt.version and platform.version but no osgi.version
				// yields an entry without an OSGi version, while one lacking platform.version is
				// skipped.
				if (swtVersion != null && platformVersion != null) {
					EclipseVersion ev = new EclipseVersion();
					ev.setEclipseVersion(spv.getVersion());
					// A malformed version string makes the OSGi Version constructor throw. That is
					// caught below and stops the loop, and the entries already added remain.
					ev.setPlatformVersion(new Version(platformVersion));
					ev.setSWTVersion(new Version(swtVersion));
					if (osgiVersion != null) {
					    ev.setOsgiVersion(new Version(osgiVersion));
					}
					eclipseTargets.add(ev);
				}
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to read software packs from server data files", e);
		} finally {
			mt.unlock();
		}
		return eclipseTargets;
	}
}
