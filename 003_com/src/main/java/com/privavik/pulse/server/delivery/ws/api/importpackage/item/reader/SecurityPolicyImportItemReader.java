/*
 * Binds the generic import reader to security policies: entries under their prefix become
 * SecurityPolicyImportItem objects, and their main file is unmarshalled as a SecurityPolicy.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.SecurityPolicyImportItem;

public class SecurityPolicyImportItemReader extends
		AbstractImportItemReader<SecurityPolicy, SecurityPolicyImportItem> {

	public SecurityPolicyImportItemReader() {
		super(SecurityPolicy.class, SecurityPolicyImportItem.class);
	}

	@Override
	protected String getPrefix() {
		return APIImportType.SECURITY_POLICIES.getPrefix();
	}

	/**
	 * Compared with each entry's last path segment; a matching entry becomes the model object.
	 */
	@Override
	protected Object getFileName() {
		return APIImportType.SECURITY_POLICIES.getFileName();
	}

}
