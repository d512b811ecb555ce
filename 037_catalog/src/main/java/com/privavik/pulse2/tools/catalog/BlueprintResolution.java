package com.privavik.pulse2.tools.catalog;

import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.ProvisioningContext;

/**
 * Class to hold a resolution outcome for a blueprint.
 */
public class BlueprintResolution {

	/**
	 * The list of operands.
	 */
	public final Operand[] operands;

	/**
	 * The prepared provisioning context.
	 */
	public final ProvisioningContext provisioningContext;

	/**
	 * Stores the operand array as given, without copying, alongside the provisioning context it
	 * was resolved against.
	 */
	public BlueprintResolution( Operand[] operands, ProvisioningContext provisioningContext ) {
		this.operands = operands;
		this.provisioningContext = provisioningContext;
	}

	
}
