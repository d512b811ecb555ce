/*
 * Carries a third-party library's software from an import file, plus its images among the folder's
 * other files, to the processor that imports it.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;
import com.privavik.pulse.server.delivery.ws.api.importpackage.processor.LibraryImportItemProcessor;

import java.util.List;

/**
 * A third-party library's software of an import file (third-party/&lt;id&gt;/thirdpartysoftware.xml and its images).
 */
public class LibraryImportItem extends AbstractImportItem<ThirdPartyLibrarySoftware> {

	public LibraryImportItem(String name, boolean promote) {
		super(name, promote);
	}

	@Override
	protected IImportItemProcessor<ThirdPartyLibrarySoftware> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems) {
		// Called from setModelObject after the model object is stored, so the processor is built
		// from this item, the promote flag and the imported items.
		return new LibraryImportItemProcessor(this, promote, importedItems);
	}
}
