// Stand-in for the Eclipse Marketplace client's Platforms (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The platforms a node runs on.
 */
public class Platforms {

	private List<String> platform = new ArrayList<String>();

	public List<String> getPlatform() {
		return platform;
	}

	public void setPlatform(List<String> platform) {
		this.platform = platform;
	}
}
