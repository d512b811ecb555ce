/*
 * Declares the processor that imports one item. processImport may throw, and the processor also
 * exposes its item and a list of imported items.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.List;

public interface IImportItemProcessor<T extends VersionedModelObject> {
	
	void processImport() throws Exception;
	
	IImportItem<T> getImportItem();
	
	List<IImportItem<? extends VersionedModelObject>> getSharedImportedList();
	
}
