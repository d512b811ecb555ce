/*
 * Imports one access-policy item by committing it, with optional promotion, to a directory named
 * from the type's prefix and the policy's id. Dependency handling and the shared imported list
 * come from AbstractImportProcessor.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.processor;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.AccessPolicyImportItem;

import java.text.MessageFormat;
import java.util.List;

public class AccessPolicyImportProcessor extends AbstractImportProcessor<AccessPolicy> {

	private AccessPolicyImportItem item;
	/**
	 * List shared with the other processors of the same import; processImport uses it to skip
	 * items that are already imported.
	 */
	private List<IImportItem<? extends VersionedModelObject>> sharedList;
	private boolean promote;

	public AccessPolicyImportProcessor(AccessPolicyImportItem item,
			boolean promote,
			List<IImportItem<? extends VersionedModelObject>> sharedList) {
		this.item = item;
		this.promote = promote;
		this.sharedList = sharedList;
	}

	@Override
	public IImportItem<AccessPolicy> getImportItem() {
		return item;
	}

	@Override
	public List<IImportItem<? extends VersionedModelObject>> getSharedImportedList() {
		return sharedList;
	}

	@Override
	protected void processInternalImport() throws Exception {
		commit(item, promote);
	}

	/**
	 * Built as "metavc/<prefix>/<id>", so the model object must be set and its id known before
	 * commit.
	 */
	@Override
	protected String getDirectoryPath() {
		return MessageFormat.format("metavc/{0}/{1}", getType().getPrefix(),
				item.getModelObject().getId());
	}

	@Override
	protected APIImportType getType() {
		return APIImportType.ACCESS_POLICIES;
	}

}
