package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * holds information specific to the p2 profile related
 * information for delivery package
 *
 */
public interface IDeliveryPackageP2ProfileContext extends ITypedContext {

	/**
	 * sets the p2 profile id
	 */
	void setProfileId(String profileId);
	/**
	 * 
	 * @return p2 profile id
	 */
	String getProfileId();

	/**
	 * sets the delivery package guid
	 */
	void setGUID(String guid);

	/**
	 * @return delivery package guid
	 */
	String getGUID();
}
