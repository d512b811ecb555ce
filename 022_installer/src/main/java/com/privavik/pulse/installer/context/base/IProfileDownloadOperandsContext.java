package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * Base metadata to interact with a p2 profile
 */
public interface IProfileDownloadOperandsContext extends ITypedContext {

	/**
	 * Returns the operands required to create the profile.
	 * 
	 * @return operands that comprise the profile
	 */
	Operand[] getOperands();
	
	/**
	 * Sets the operands that comprise the profile. Should be called prior to
	 * creating a p2 profile.
	 * 
	 * @param operands
	 *            operands that comprise the profile
	 */
	void setOperands(Operand[] operands);
}
