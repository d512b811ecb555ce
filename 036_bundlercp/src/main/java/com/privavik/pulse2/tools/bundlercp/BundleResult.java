/*
 * Holds the outcome of a bundling run: the installable units, the product ID and the primary
 * requirement, all set once in the constructor and only read afterwards. The collection is stored
 * as passed, not copied.
 */
package com.privavik.pulse2.tools.bundlercp;

import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;

public class BundleResult {
	private final Collection<IInstallableUnit> ius;
	private final String productID;
	private IRequirement primaryRequirement;
	
	public BundleResult(Collection<IInstallableUnit> ius, String productID, IRequirement primaryRequirement) {
		this.ius = ius;
		this.productID = productID;
		this.primaryRequirement = primaryRequirement;
	}

	public Collection<IInstallableUnit> getIUs() {
		return ius;
	}
	
	public String getProductID() {
		return productID;
	}

	public IRequirement getPrimaryRequirement() {
		return primaryRequirement;
	}
}
