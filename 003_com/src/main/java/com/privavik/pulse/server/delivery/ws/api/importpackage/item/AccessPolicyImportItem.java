/*
 * Binds an access policy read from an import file to the processor that imports it, which the base
 * class builds once the model object is set.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.api.importpackage.processor.AccessPolicyImportProcessor;

import java.util.List;

/**
 * An access policy of an import file (access-policies/&lt;id&gt;/access-policy.xml).
 */
public class AccessPolicyImportItem extends AbstractImportItem<AccessPolicy> {

	public AccessPolicyImportItem(String name, boolean promote) {
		super(name, promote);
	}

	@Override
	protected IImportItemProcessor<AccessPolicy> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems) {
		// Runs from setModelObject, so the processor gets this item with its model object already
		// in place, the promote flag and that call's list.
		return new AccessPolicyImportProcessor(this, promote, importedItems);
	}
}
