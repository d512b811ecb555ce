/*
 * Imports one security-policy item by committing it, with optional promotion, to a directory built
 * from the type's prefix and the policy's id. Dependency handling comes from
 * AbstractImportProcessor.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.processor;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.SecurityPolicyImportItem;

import java.text.MessageFormat;
import java.util.List;

public class SecurityPolicyImporProcessor extends
		AbstractImportProcessor<SecurityPolicy> {

	private SecurityPolicyImportItem item;
	/**
	 * List shared across the processors of one import, used to skip items that are already
	 * imported.
	 */
	private List<IImportItem<? extends VersionedModelObject>> sharedList;
	private boolean promote;

	public SecurityPolicyImporProcessor(SecurityPolicyImportItem item,
			boolean promote,
			List<IImportItem<? extends VersionedModelObject>> sharedList) {
		this.item = item;
		this.promote = promote;
		this.sharedList = sharedList;
	}

	@Override
	public IImportItem<SecurityPolicy> getImportItem() {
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
	 * Yields "metavc/<prefix>/<id>", so the policy's id picks the target directory and must be
	 * known before commit.
	 */
	@Override
	protected String getDirectoryPath() {
		return MessageFormat.format("metavc/{0}/{1}", getType().getPrefix(),
				item.getModelObject().getId());
	}

	@Override
	protected APIImportType getType() {
		return APIImportType.SECURITY_POLICIES;
	}

}
