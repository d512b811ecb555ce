package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.net.URI;

/**
 * Deployment service that publishes library and pack updates to local update
 * sites.
 */
public interface DeliveryUpdateSitesService {

	/**
	 * Returns the local update site URI pointing to the given third party
	 * library.
	 * 
	 * @param lib
	 *            library to which the generated update site must point to
	 * @return URI pointing to the library
	 */
	URI getLocalURITo(ThirdPartyLibraryVersion lib);
	
	/**
	 * Returns the local update site URI pointing to the given software pack.
	 * 
	 * @param pack
	 *            pack to which the generated update site must point to
	 * @return URI pointing to the pack
	 */
	URI getLocalURITo(SoftwarePackVersion pack);
}
