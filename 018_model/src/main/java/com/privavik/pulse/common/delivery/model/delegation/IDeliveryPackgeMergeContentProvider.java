package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

public interface IDeliveryPackgeMergeContentProvider {

	/**
	 * return a Software Pack given the pack ID will return null if software pack
	 * doesn't exist
	 */
	SoftwarePack getPackByID(String packID);
}
