package com.privavik.pulse.common.delivery.installer;

/**
 * Callback interface to notify when an activity is complete.  
 * 
 */
public interface IPackageActivityListener {
	
	/**
	 * Called when an activity is completed.
	 */
	public void activityComplete();
}
