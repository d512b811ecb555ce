/*
 * Binds the generic import reader to environmental policies: entries under their prefix become
 * EnvironmentalPolicyImportItem objects, and their main file is unmarshalled as an
 * EnvironmentalPolicy.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item.reader;

import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.EnvironmentalPolicyImportItem;

public class EnvironmentalPolicyImportItemReader
		extends
		AbstractImportItemReader<EnvironmentalPolicy, EnvironmentalPolicyImportItem> {

	public EnvironmentalPolicyImportItemReader() {
		super(EnvironmentalPolicy.class, EnvironmentalPolicyImportItem.class);
	}

	@Override
	protected String getPrefix() {
		return APIImportType.ENVIRONMENTAL_POLICIES.getPrefix();
	}

	/**
	 * Compared with each entry's last path segment; a match is unmarshalled, and anything else is
	 * kept as raw bytes.
	 */
	@Override
	protected Object getFileName() {
		return APIImportType.ENVIRONMENTAL_POLICIES.getFileName();
	}

}
