package com.privavik.pulse.server.delivery.ws.api.importpackage.processor;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.api.importpackage.APIImportType;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.item.LibraryImportItem;

import java.text.MessageFormat;
import java.util.List;

/**
 * Commits a third-party library under its own id, after any dependency processors have run.
 */
public class LibraryImportItemProcessor extends
		AbstractImportProcessor<ThirdPartyLibrarySoftware> {

	private LibraryImportItem item;
	private List<IImportItem<? extends VersionedModelObject>> sharedList;
	private boolean promote;

	public LibraryImportItemProcessor(LibraryImportItem item, boolean promote,
			List<IImportItem<? extends VersionedModelObject>> sharedList) {
		this.item = item;
		this.promote = promote;
		this.sharedList = sharedList;
	}

	@Override
	public IImportItem<ThirdPartyLibrarySoftware> getImportItem() {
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
	 * Gives "metavc/thirdparty/<id>", where the model keeps a library's software (the export's
	 * prefix, third-party, names the folder in the zip). The library's id decides the target
	 * directory, so it must be non-null before commit.
	 */
	@Override
	protected String getDirectoryPath() {
		return MessageFormat.format("metavc/thirdparty/{0}",
				item.getModelObject().getId());
	}

	@Override
	protected APIImportType getType() {
		return APIImportType.LIBRARIES;
	}

}
