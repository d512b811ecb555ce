package com.privavik.pulse.server.delivery.ws.optimizer;

/**
 * an exception communicating low disk state in post optimization work - used
 * as the exception of an error status
 * 
 * 
 */
public class PostOptimizationLowDiskException extends Exception {

	/**
	 * Carries no state; low disk is recognised by this type alone.
	 */
	private static final long serialVersionUID = 703892986556388982L;

}
