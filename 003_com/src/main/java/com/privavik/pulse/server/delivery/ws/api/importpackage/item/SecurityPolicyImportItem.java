/*
 * Pairs a security policy of an import file with the processor that imports it.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.api.importpackage.processor.SecurityPolicyImporProcessor;

import java.util.List;

/**
 * A security policy of an import file (security-policies/&lt;id&gt;/security-policy.xml).
 */
public class SecurityPolicyImportItem extends AbstractImportItem<SecurityPolicy> {

	/**
	 * The base class keeps promote and reads it again when the processor is made; name identifies
	 * the item by its folder.
	 */
	public SecurityPolicyImportItem(String name, boolean promote) {
		super(name, promote);
	}

	@Override
	protected IImportItemProcessor<SecurityPolicy> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems) {
		// Builds the processor from this item and the list of imported items handed to
		// setModelObject.
		return new SecurityPolicyImporProcessor(this, promote, importedItems);
	}
}
