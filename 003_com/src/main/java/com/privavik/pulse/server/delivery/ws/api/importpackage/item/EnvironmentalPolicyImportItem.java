/*
 * Ties an environmental policy of an import file, with the task files kept beside it, to the
 * processor that imports it.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.api.importpackage.processor.EnvironmentPolicyImportProcessor;

import java.util.List;

/**
 * An environmental policy of an import file (environmental-policies/&lt;id&gt;/environmental-policy.xml and its task files).
 */
public class EnvironmentalPolicyImportItem extends AbstractImportItem<EnvironmentalPolicy> {

	public EnvironmentalPolicyImportItem(String name, boolean promote) {
		super(name, promote);
	}

	@Override
	protected IImportItemProcessor<EnvironmentalPolicy> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems) {
		// Invoked each time setModelObject runs, replacing any earlier processor; the new one sees
		// this item, its promote flag and the list of items imported so far.
		return new EnvironmentPolicyImportProcessor(this, promote, importedItems);
	}
}
