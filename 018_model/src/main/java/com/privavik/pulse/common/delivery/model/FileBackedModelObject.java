/*
 * Base for model objects whose content is read through a content provider supplied by init;
 * subclasses implement validate and build its ERROR results with the two helper methods.
 */
package com.privavik.pulse.common.delivery.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * an object backed by a file.
 */
public abstract class FileBackedModelObject<E extends IContentProvider> extends ModelObject {

	/**
	 * Null until init is called.
	 */
	private E contentProvider;
	
	public void init(E contentProvider) {
		this.contentProvider = contentProvider;
	}
	
	/**
	 * gets a content provider for streaming.
	 */
	public E getContentProvider() {
		return contentProvider;
	}
	
	public abstract IStatus validate();
	
	protected IStatus invalidAttribute(String reason) {
		// Example message: "Object [Foo] can not be loaded, as it is missing attribute [id]".
		return new Status(Status.ERROR, "com.privavik.pulse.common.delivery.model", 
				"Object [" + getClass().getSimpleName() + "] can not be loaded, as "
				+ "it is missing attribute [" + reason + "]");
	}
	
	protected IStatus invalidReference(String reason) {
		return new Status(Status.ERROR, "com.privavik.pulse.common.delivery.model", 
				"Object [" + getClass().getSimpleName() + "] can not be loaded, as "
				+ "it is missing reference [" + reason + "]");
	}
}
