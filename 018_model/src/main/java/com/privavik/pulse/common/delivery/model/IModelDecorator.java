package com.privavik.pulse.common.delivery.model;

/**
 * The decorator that adds additional methods to the model object. 
 */
public interface IModelDecorator {

	/**
	 * initialize the conversion.
	 * If the model object is an instance of VersionedModelObject - it guarantees
	 * that the operation is called in the context of the corresponding IModelVersionControlAdapter thread.
	 * @param modelObject is the decorated model object.
	 * @param parameter is the arbitrary object that can be used in conversion, i.e. the initial parameter.
	 */
	void initialize(ModelObject modelObject, Object parameter);

	/**
	 * The callback to perform the necessary actions like resetting the caches when
	 * the model object is reloaded. 
	 * This method is not guaranteed to be called from the same thread that was used
	 * for initialization, for the same model object. 
	 */
	void modelReloaded();

}
