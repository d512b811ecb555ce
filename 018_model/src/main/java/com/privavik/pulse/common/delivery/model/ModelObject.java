/*
 * Base model type that lazily keeps at most one decorator per decorator class. Each decorator is
 * created on first request and cached for later calls. A decorator receives the owning object and
 * the caller's parameters once, when it is created. A creation failure is reported to the error
 * service and yields null, and nothing is cached.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModelObject {
  /**
   * Created on the first getDecorator call, so objects that never use decorators carry no map.
   */
  private Map<Class<? extends IModelDecorator>, IModelDecorator> modelDecorators;

  /** Default constructor */
  public ModelObject() {
  }
  
  @SuppressWarnings("unchecked")
  public <T extends IModelDecorator> T getDecorator(Class<T> c,
      Object parameters) {
    if (modelDecorators == null)
      modelDecorators = new HashMap<Class<? extends IModelDecorator>, IModelDecorator>(3);
    // Parameters are used only when the decorator is first created. Later calls with different
    // parameters get the cached instance back.
    IModelDecorator decorator = modelDecorators.get(c);
    if (decorator == null) {
      try {
        decorator = c.newInstance();
        decorator.initialize(this, parameters);
      } catch (Exception e) {
        DeliveryErrorService
            .getDefault()
            .handle(
                2,
                0,
                "Unexpected exception creating decorator for "
                    + this, e,
                DeliveryErrorService.ErrorKind.IO);
        // Nothing is stored on failure, so the next call tries the creation again.
        return null;
      }
      modelDecorators.put(c, decorator);
    }
    return (T) decorator;
  }

  public Collection<IModelDecorator> getAllDecorators() {
    // Returns a new empty list when there are no decorators, but otherwise the live values view of
    // the map.
    if (modelDecorators == null || modelDecorators.isEmpty())
      return new ArrayList<IModelDecorator>();
    else
      return modelDecorators.values();
  }
}
