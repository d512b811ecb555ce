package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * An operand added to every plan the installer performs, so that each phase has one operand to
 * act on once, whatever units the plan changes.
 */
public class RunOncePerPhaseOperand extends Operand {

	@Override
	public String toString() {
		return "run once per phase";
	}
}
