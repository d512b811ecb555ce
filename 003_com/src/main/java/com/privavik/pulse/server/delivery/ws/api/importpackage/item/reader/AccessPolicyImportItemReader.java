/*
 * Binds the generic import reader to access policies: entries under the access-policy prefix
 * become AccessPolicyImportItem objects, and their main file is unmarshalled as an AccessPolicy.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.AccessPolicyImportItem;

public class AccessPolicyImportItemReader extends
		AbstractImportItemReader<AccessPolicy, AccessPolicyImportItem> {

	public AccessPolicyImportItemReader() {
		super(AccessPolicy.class, AccessPolicyImportItem.class);
	}

	@Override
	protected String getPrefix() {
		return APIImportType.ACCESS_POLICIES.getPrefix();
	}

	/**
	 * Compared with each entry's last path segment; a matching entry becomes the model object.
	 */
	@Override
	protected Object getFileName() {
		return APIImportType.ACCESS_POLICIES.getFileName();
	}

}
