package com.privavik.pulse.server.delivery.ws.api.importpackage.item;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItem;
import com.privavik.pulse.server.delivery.ws.api.importpackage.IImportItemProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of an import file: the folder it was read from (the name under its kind's prefix),
 * its model object, the other files of that folder, and the processor that imports it. The
 * processor is made once the model object is read, sharing the list of items imported so far.
 * Two items are equal when they are of one kind and come from the same folder.
 */
public abstract class AbstractImportItem<T extends VersionedModelObject> implements IImportItem<T> {

	private final String name;
	protected final boolean promote;
	private T modelObject;
	private IImportItemProcessor<T> processor;
	private final List<IImportItemProcessor<? extends VersionedModelObject>> dependencyProcessors = new ArrayList<IImportItemProcessor<? extends VersionedModelObject>>();
	private final Map<String, byte[]> extraFiles = new HashMap<String, byte[]>();

	protected AbstractImportItem(String name, boolean promote) {
		this.name = name;
		this.promote = promote;
	}

	protected abstract IImportItemProcessor<T> createProcessor(List<IImportItem<? extends VersionedModelObject>> importedItems);

	public T getModelObject() {
		return modelObject;
	}

	public void setModelObject(T t, List<IImportItem<? extends VersionedModelObject>> importedItems) {
		this.modelObject = t;
		this.processor = createProcessor(importedItems);
	}

	public boolean hasDependencies() {
		return !dependencyProcessors.isEmpty();
	}

	public List<IImportItemProcessor<? extends VersionedModelObject>> getDependencyProcessors() {
		return dependencyProcessors;
	}

	public IImportItemProcessor<T> getProcessor() {
		return processor;
	}

	public Map<String, byte[]> getExtraFiles() {
		return extraFiles;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && name.equals(((AbstractImportItem<?>) obj).name);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
