package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface that manages access to data stored locally and/or remotely.
 * 
 */
public interface IModelAwareDataService {

	/**
	 * Returns all model objects of the specified class.
	 * 
	 * @param monitor
	 *            a cancellation monitor. Can be null to disable cancellation
	 *            requests
	 * @return a collection of model objects of the specified class
	 */
	<E extends ModelObject> Collection<E> get(Class<E> clazz, IProgressMonitor monitor);
}
