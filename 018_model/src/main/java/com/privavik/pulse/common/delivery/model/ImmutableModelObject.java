package com.privavik.pulse.common.delivery.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IPath;

/**
 * The dynamic object that tracks changes, and does not belong to the META-VC. The model object may correspond to read-only or 
 * build-on-the-fly object, while storing its copy in META-VS for the metadata.
 * If the class does not extend {@link GloballyIndexedModelObject} - the object will depend, however, on its parent 
 * to perform the notifications.
 */
public abstract class ImmutableModelObject extends FileBackedModelObject<IContentProvider> {

	/**
	 * Kept in add order with duplicates allowed; getImmutableModelObjectListeners returns this
	 * same list, not a copy.
	 */
	private List<IImmutableModelObjectListener<ImmutableModelObject>> listeners = new ArrayList<IImmutableModelObjectListener<ImmutableModelObject>>();
	private IPath nonVCPath;
	
	@XmlTransient
	public IPath getNonVCPath() {
		return nonVCPath;
	}

	public void setNonVCPath(IPath nonVCPath) {
		this.nonVCPath = nonVCPath;
	}

	public void addImmutableModelObjectListener(IImmutableModelObjectListener<ImmutableModelObject> listener) {
		listeners.add(listener);
	}
	
	public Collection<IImmutableModelObjectListener<ImmutableModelObject>> getImmutableModelObjectListeners() {
		return listeners;
	}

	public void removeImmutableModelObjectListener(IImmutableModelObjectListener<ImmutableModelObject> listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Decorators get modelReloaded before doReload runs, so their caches are reset first. The loop
	 * iterates over a copy, so changes to the decorator collection during the callbacks do not
	 * affect it.
	 */
	public final void reload(final ImmutableModelObject modelObject) {
		for(IModelDecorator decorator : new ArrayList<IModelDecorator>(getAllDecorators())) {
			decorator.modelReloaded();
		}
		doReload(modelObject);
	}
	
	/**
	 * Called by reload only after every decorator was notified.
	 */
	public abstract void doReload(ImmutableModelObject modelObject);
}
