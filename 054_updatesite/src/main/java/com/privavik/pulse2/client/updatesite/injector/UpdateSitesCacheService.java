package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The client's cache of the update sites it loaded; one instance a client runs with, dropped when
 * the client's paths or p2 are reset so that the next one starts empty.
 */
public class UpdateSitesCacheService {

	private static UpdateSitesCacheService instance;

	/** Off: the sites are read as they are, none refreshed. */
	private static boolean enabled = true;

	public static synchronized UpdateSitesCacheService getInstance() {
		if (instance == null)
			instance = new UpdateSitesCacheService();
		return instance;
	}

	/**
	 * Drops the instance; the next getInstance makes a new one.
	 */
	public static synchronized void resetInstance() {
		instance = null;
	}

	public static synchronized void setEnabled(boolean enabled) {
		UpdateSitesCacheService.enabled = enabled;
	}

	/**
	 * Reads the sites' metadata again (all of them, or those p2 does not know yet unless force is
	 * set); nothing while the cache is off. A site that cannot be read is logged and left as it was.
	 */
	public void refreshIfNeeded(URI[] sites, boolean force, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, sites.length);
		if (!enabled)
			return;
		IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
		for (URI site : sites) {
			try {
				if (force || !manager.contains(site))
					manager.refreshRepository(site, progress.newChild(1));
				else
					progress.worked(1);
			} catch (ProvisionException e) {
				Logger.getLogger(UpdateSitesCacheService.class.getName()).log(Level.WARNING, "Unable to refresh " + site, e);
			}
		}
	}
}
