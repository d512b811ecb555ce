/*
 * Declares an importable item that wraps one versioned model object together with its own
 * processor, the processors of the items it depends on, and extra files keyed by name.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.List;
import java.util.Map;

public interface IImportItem<T extends VersionedModelObject> {

	T getModelObject();
	
	void setModelObject(T t, List<IImportItem<? extends VersionedModelObject>> importedItems);
	
	boolean hasDependencies();
	
	List<IImportItemProcessor<? extends VersionedModelObject>> getDependencyProcessors();
	
	IImportItemProcessor<T> getProcessor();
	
	Map<String, byte[]> getExtraFiles();
}
