package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2ProfileContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the p2 profile id and GUID of the installed delivery package in this context's data;
 * each getter returns null until its setter has stored a value.
 */
public class DeliveryPackageP2ProfileContextImpl extends TypedContext implements IDeliveryPackageP2ProfileContext {

	private static final String DELIVERY_PROFILE_ID = "delivery_profile_id";
	private static final String DELIVERY_GUID = "delivery_guid";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public String getProfileId() {
		return (String) data.getData(DELIVERY_PROFILE_ID);
	}

	public void setProfileId(String value) {
		data.setData(DELIVERY_PROFILE_ID, value);
	}

	public String getGUID() {
		return (String) data.getData(DELIVERY_GUID);
	}

	public void setGUID(String value) {
		data.setData(DELIVERY_GUID, value);
	}
}
