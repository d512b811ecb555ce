// Stand-in for the Eclipse Marketplace client's Ius (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the installable units a node installs.
 */
public class Ius {

	private List<String> iu = new ArrayList<String>();

	public List<String> getIu() {
		return iu;
	}

	public void setIu(List<String> iu) {
		this.iu = iu;
	}
}
